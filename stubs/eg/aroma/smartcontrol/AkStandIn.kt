package eg.aroma.smartcontrol

/**
 * A stand-in for an AK board, not the board: "BOMIDI_AD02" advertising manufacturer 0x5943 with
 * data 02 (heartbeat wanted), FFF0 with FFF6 to notify and write, and a device password.
 * V2 answers login with 8F 'A' 'A', a slot read 83 n with its 19-byte record and 84 with the
 * custom limits. V3 answers the first login with its version, the continuation with AA and its
 * capability bytes, the clock with 4D and a 4A per slot, 2D with AD then 4D, 2A with AA.
 * A wrong password gets the status NG.
 */
class AkStandIn(address: String, private val password: String, val revision: AkFamilyAdapter.Revision) : DiffuserStandIn(
    address, "BOMIDI_AD02", 0x5943, byteArrayOf(2), FamilyRouter.FFF0, FamilyRouter.FFF6, FamilyRouter.FFF6,
) {
    /** Master state byte: lock 0x20, lamp 0x10, demo 0x04, fan 0x02, on 0x01. */
    var state = 0x08
        private set
    /** Per slot, the V3 schedule record after its leading opcode: aroma, 02, totals, 00, slot, flags, times, mask, custom, grade, work, pause. */
    val slots = Array(5) { index ->
        byteArrayOf(1, 2, 1, 0, (index + 1).toByte(), if (index == 0) 3 else 0, 8, 0, 20, 0, if (index == 0) 0x3E else 0, 1, 2) + u16(30) + u16(60)
    }
    private var loginReplies = 0

    override fun connected() { loginReplies = 0 }

    override fun answer(written: ByteArray): List<ByteArray> {
        fun u(i: Int) = written[i].toInt() and 0xFF
        val status = if (written.size == 5 && written.copyOfRange(1, 5).toString(Charsets.US_ASCII) == password) "AA" else "NG"
        return when {
            u(0) == 0x8F && written.size == 5 && revision == AkFamilyAdapter.Revision.V2 -> listOf(byteArrayOf(0x8F.toByte()) + status.toByteArray())
            u(0) == 0x8F && written.size == 5 && loginReplies++ == 0 -> listOf(byteArrayOf(0x8F.toByte()) + "AD023.0".toByteArray())
            u(0) == 0x8F && written.size == 5 -> listOf(byteArrayOf(0x8F.toByte()) + "AD023.0$status".toByteArray() + byteArrayOf(0, 0, 0, 0x04, 0x80.toByte()))
            u(0) == 0x83 && written.size == 2 && u(1) in 1..5 -> slots[u(1) - 1].let { slot ->
                listOf(byteArrayOf(0x83.toByte(), (u(1) or if (slot[5].toInt() and 0x02 != 0) 0x10 else 0).toByte()) + slot.copyOfRange(6, 10) +
                    byteArrayOf(slot[10], slot[12], 3, 0x08, 0, 0, 0, 0, 0) + slot.copyOfRange(13, 17))
            }
            u(0) == 0x84 && written.size == 1 -> listOf(byteArrayOf(0x84.toByte()) + u16(5) + u16(300) + u16(5) + u16(900))
            u(0) == 0x21 && written.size == 8 -> listOf(byteArrayOf(0x4D, state.toByte())) + slots.map { byteArrayOf(0x4A) + it }
            u(0) == 0x2D && written.size == 2 -> { state = u(1); listOf(byteArrayOf(0xAD.toByte()), byteArrayOf(0x4D, written[1])) }
            u(0) == 0x2A && written.size == 5 -> {
                slots.filter { it[0] == written[1] }.forEach { it[2] = written[3] }
                listOf(byteArrayOf(0xAA.toByte(), written[1]))
            }
            u(0) == 0x2A && (written.size == 14 || written.size == 18) && u(5) in 1..5 -> {
                slots[u(5) - 1] = written.copyOfRange(1, written.size)
                listOf(byteArrayOf(0xAA.toByte(), written[1], written[5]), byteArrayOf(0x4A) + slots[u(5) - 1])
            }
            else -> emptyList()
        }
    }
}
