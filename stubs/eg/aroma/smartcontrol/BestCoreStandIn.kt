package eg.aroma.smartcontrol

/**
 * A stand-in for a Best Core board, not the board: FFF0 with FFF1 notify and FFF2 write, five
 * ten-byte schedule slots, a master switch and device type 1. It takes the 55 10 frames,
 * refuses a bad checksum, and echoes each write as 55 11 with the same body.
 */
class BestCoreStandIn(address: String) : DiffuserStandIn(
    address, "BEST CORE BLE", null, byteArrayOf(),
    FamilyRouter.FFF0, FamilyRouter.FFF1, FamilyRouter.FFF2,
) {
    /** Per slot: enabled, weekday mask, start hour, minute, end hour, minute, work and pause words. */
    val slots = Array(5) { ByteArray(10) }
    var power = false
        private set
    var clock: ByteArray? = null
        private set

    init {
        slots[0] = byteArrayOf(1, 0x76, 9, 0, 18, 0) + u16(30) + u16(50)
    }

    override fun answer(written: ByteArray): List<ByteArray> {
        if (written.size < 6 || written[0] != 0x55.toByte() || written[1] != 0x10.toByte() || !ProtocolAdapter.matchesObservedFrame(written)) return emptyList()
        val register = written[2].toInt() and 0xFF
        val kind = written[3].toInt() and 0xFF
        val data = written.copyOfRange(5, written.size - 1)
        when {
            register == 0xF2 && kind == 0x05 -> return report().toList().chunked(20).map { it.toByteArray() }
            register == 0x07 && kind == 0x05 && data.isEmpty() -> return listOf(frame(byteArrayOf(0x07, 0x05, 0x01, if (power) 1 else 0)))
            register == 0xDD && kind == 0x02 -> return listOf(frame(byteArrayOf(0xDD.toByte(), 0x02, 0x01, 0x01)))
            register == 0x07 && kind == 0x05 && data.size == 1 -> power = data[0].toInt() == 1
            register == 0x00 && kind == 0x05 && data.size == 4 -> clock = data
            register in 1..5 && kind == 0x06 -> slots[register - 1][0] = (1 - slots[register - 1][0]).toByte()
            register in 1..5 && kind == 0x05 && data.size == 9 ->
                slots[register - 1] = byteArrayOf(if (data.all { it.toInt() == 0 }) 0 else slots[register - 1][0]) + data
            else -> return emptyList()
        }
        return listOf(frame(written.copyOfRange(2, written.size - 1)))
    }

    private fun report() = frame(byteArrayOf(0xF2.toByte(), 0x05, 0x32) + slots.reduce { all, slot -> all + slot })

    private fun frame(body: ByteArray): ByteArray {
        val head = byteArrayOf(0x55, 0x11) + body
        return head + head.drop(1).sumOf { it.toInt() and 0xFF }.toByte()
    }
}
