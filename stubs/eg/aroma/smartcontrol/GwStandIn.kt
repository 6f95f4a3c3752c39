package eg.aroma.smartcontrol

/**
 * A stand-in for a GW board, not the board: "SA_A320_…" advertising manufacturer 0x460C, EE01
 * with EE02 notify and EE03 write, and a device password. Writes are fragments that
 * GwFragmentAssembler joins; answers go out through GwFragmenter. Login answers data point 0x0D
 * with A1 (A0 refused); after it, the read request and every FF write answer the whole state:
 * power 0x01, fan 0x02, tasks 0x04, grade timings 0x0E and gear 0x0F, as the writes left them.
 */
class GwStandIn(address: String, private val password: String) : DiffuserStandIn(
    address, "SA_A320_" + address.takeLast(5).replace(":", ""), 0x460C, byteArrayOf(1),
    FamilyRouter.EE01, FamilyRouter.EE02, FamilyRouter.EE03,
) {
    private val assembler = GwFragmentAssembler()
    private var transaction = 0
    private var loggedIn = false
    var power = false
        private set
    var fan = GwFamilyAdapter.FanState(1, 3, 1)
        private set
    var ordinary = GwFamilyAdapter.OrdinaryState(
        listOf(
            GwFamilyAdapter.Task(true, 0x1F, 8 * 60, 12 * 60, 1, 1),
            GwFamilyAdapter.Task(false, 0x60, 14 * 60, 18 * 60, 1, 0),
        ),
        countdownPower = 2, quickPower = 3,
        sharedGear = GwFamilyAdapter.SharedGear(30, 60, 5, 300, 5, 900),
    )
        private set
    private val gradeTimings = listOf(10 to 50, 20 to 40, 30 to 30)

    override fun connected() { loggedIn = false; assembler.reset() }

    override fun answer(written: ByteArray): List<ByteArray> {
        val payload = assembler.accept(written) ?: return emptyList()
        if (payload.size > 3 && payload[3] == 0x0D.toByte()) {
            loggedIn = payload.copyOfRange(payload.size - 4, payload.size).toString(Charsets.US_ASCII) == password
            return send(byteArrayOf(0x00, 0x01, 0x00, 0x0D, 0x01, if (loggedIn) 0xA1.toByte() else 0xA0.toByte()))
        }
        if (!loggedIn) return emptyList()
        if (payload[0] == 0xFF.toByte()) {
            val change = GwFamilyAdapter().parsePayload(payload) ?: return emptyList()
            change.power?.let { power = it }
            change.gwFanState?.let { fan = it }
            change.gwOrdinaryState?.let { ordinary = it.copy(sharedGear = it.sharedGear ?: ordinary.sharedGear) }
        }
        return send(report())
    }

    private fun report(): ByteArray {
        fun point(id: Int, value: ByteArray) = byteArrayOf(0x00, id.toByte(), 0xAF.toByte()) + u16(value.size) + value
        val tasks = ordinary.tasks.fold(byteArrayOf(1, 0, 0, ordinary.tasks.size.toByte())) { all, task ->
            all + byteArrayOf(
                (task.weekdayMask or if (task.enabled) 0x80 else 0).toByte(), (task.startMinutes / 60).toByte(), (task.startMinutes % 60).toByte(),
                (task.endMinutes / 60).toByte(), (task.endMinutes % 60).toByte(), task.spray.toByte(), task.power.toByte(),
            )
        } + byteArrayOf(0x01, 0x64, 0x00, ordinary.countdownPower.toByte(), 0x02, 0x01, 0x2C, ordinary.quickPower.toByte())
        val timings = gradeTimings.fold(byteArrayOf(gradeTimings.size.toByte())) { all, (run, pause) -> all + u16(run) + u16(pause) }
        val gear = ordinary.sharedGear!!.run { listOf(runSeconds, pauseSeconds, minRunSeconds, maxRunSeconds, minPauseSeconds, maxPauseSeconds) }
        return byteArrayOf(0x00, 0x05, 0x00, 0x01, 0x01, if (power) 1 else 0) +
            point(0x02, byteArrayOf(fan.size.toByte(), fan.maxLevel.toByte(), fan.currentLevel.toByte())) +
            point(0x04, tasks) + point(0x0E, timings) + point(0x0F, gear.fold(byteArrayOf()) { all, value -> all + u16(value) })
    }

    private fun send(payload: ByteArray) = GwFragmenter.fragment(payload, transaction++ % 255)!!
}
