package eg.aroma.smartcontrol

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AkFamilyAdapterTest {
    private val ak = AkFamilyAdapter()
    private fun hex(bytes: ByteArray?) = ProtocolAdapter.hex(bytes!!)
    private fun parse(text: String) = ak.parseNotification(ProtocolAdapter.parseManualHex(text)!!)
    private fun ascii(text: String) = ProtocolAdapter.hex(text.toByteArray())
    private val schedule = AkFamilyAdapter.AkSchedule(
        AkFamilyAdapter.Revision.V3, slot = 2, aroma = 1, enabled = true, weekdayMask = 0x41,
        startMinutes = 7 * 60 + 5, endMinutes = 21 * 60, grade = 3,
    )

    @Test
    fun loginClockAndReadFrames() {
        assertEquals("8F 32 34 36 38", hex(ak.encodeLogin("2468")))
        assertNull(ak.encodeLogin("246"))
        assertNull(ak.encodeLogin("24\u000168"))
        assertTrue(hex(ak.encodeLoginContinuation(ak.encodeLogin("2468")!!)).startsWith("8F 32 34 36 38"))
        assertNull(ak.encodeLoginContinuation(byteArrayOf(0x0F, 0x32, 0x34, 0x36, 0x38)))
        assertNull(ak.encodeLoginContinuation(byteArrayOf(0x8F.toByte(), 0x32, 0x34, 0x36)))
        val sunday = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 13, 8, 9, 10) }
        assertEquals("21 00 1A 0C 0D 08 09 0A", hex(ak.encodeClock(sunday, AkFamilyAdapter.Revision.V3)))
        assertEquals("02", hex(ak.encodeClock(sunday, AkFamilyAdapter.Revision.V2)).take(2))
        assertEquals("83 05", hex(ak.encodeScheduleRead(AkFamilyAdapter.Revision.V2, 5)))
        assertNull(ak.encodeScheduleRead(AkFamilyAdapter.Revision.V3, 1))
        assertEquals("84", hex(ak.encodeCustomLimitsRead(AkFamilyAdapter.Revision.V2)))
        assertEquals("2D 2B", hex(ak.encodePower(AkFamilyAdapter.PowerFlags(lock = true, lamp = false, demo = false, fan = true, on = true))))
        assertEquals("2A 03 02 02 00", hex(ak.encodeAromaFan(3, fan = true, fog = false)))
    }

    @Test
    fun readbackAcks() {
        assertEquals("CA 02 01", hex(ak.encodeReadbackAck(byteArrayOf(0x4A, 2, 0, 0, 0, 1))))
        assertEquals("CD", hex(ak.encodeReadbackAck(byteArrayOf(0x4D, 1))))
        assertNull(ak.encodeReadbackAck(byteArrayOf(0x4A, 2, 0, 0, 0, 6)))
        assertNull(ak.encodeReadbackAck(byteArrayOf(0x4A, 2)))
        assertNull(ak.encodeReadbackAck(byteArrayOf(0x49)))
        assertNull(ak.encodeReadbackAck(byteArrayOf()))
    }

    @Test
    fun scheduleFramesWithAndWithoutCustomTimes() {
        assertEquals("2A 01 02 01 00 02 03 07 05 15 00 41 00 03", hex(ak.encodeSchedule(schedule)))
        assertEquals(
            "2A 01 02 01 00 02 03 07 05 15 00 41 01 03 00 28 01 2C",
            hex(ak.encodeSchedule(schedule.copy(customWork = 40, customPause = 300))),
        )
        val v2 = schedule.copy(revision = AkFamilyAdapter.Revision.V2)
        assertEquals("03 12 07 05 15 00 41 03 00 00 00 00 00 00 00", hex(ak.encodeSchedule(v2)))
        assertEquals(
            "03 12 07 05 15 00 41 00 00 00 00 00 00 00 00 00 28 01 2C",
            hex(ak.encodeSchedule(v2.copy(customWork = 40, customPause = 300))),
        )
        assertNull(ak.encodeSchedule(schedule.copy(customWork = 40)))
        assertNull(ak.encodeSchedule(schedule.copy(customMode = true)))
        assertNull(ak.encodeSchedule(schedule.copy(slot = 6)))
        assertNull(ak.encodeSchedule(schedule.copy(weekdayMask = 0x80)))
    }

    @Test
    fun loginReplies() {
        val v2 = parse("8F " + ascii("AA"))!!
        assertEquals(listOf<Any?>("2.0", true, "AK login accepted"), listOf(v2.revision, v2.authenticated, v2.detail))
        val declined = parse("8F " + ascii("NG"))!!
        assertEquals(listOf<Any?>(false, "AK login response declined (status NG)"), listOf(declined.authenticated, declined.detail))
        val continuation = parse("8F " + ascii("AD023.0"))!!
        assertEquals(listOf<Any?>("3.0", null, "AK 3.0 continuation required"), listOf(continuation.revision, continuation.authenticated, continuation.detail))
        val v3 = parse("8F " + ascii("AD023.0AA") + " 00 00 00 15 90")!!
        assertEquals(listOf<Any?>("3.0", true), listOf(v3.revision, v3.authenticated))
        assertEquals(
            DeviceCapabilities(independentWorkPause = true, hasAroma = true, hasLock = true, hasTimerDelay = true, hasPresets = true, hasGrade = true, scheduleCount = 5),
            v3.capabilities,
        )
        assertNull(parse("8F " + ascii("AD02"))!!.authenticated)
    }

    @Test
    fun stateAndScheduleReadbacks() {
        val record = parse("4A 01 02 03 00 02 07 07 05 15 00 41 01 03 00 28 01 2C")!!
        assertEquals(schedule.copy(visible = true, fan = true, totalFan = true, customWork = 40, customPause = 300, customMode = true), record.akSchedule)
        assertEquals(listOf(DeviceSchedule(2, true, 0x41, 425, 1260, 40, 300, 3)), record.schedules)
        assertNull(parse("4A 01 02 03 00 06 07 07 05 15 00 41 01 03"))
        assertNull(parse("4A 01 02 03 00 02 07 07 05 15"))

        val state = parse("4D 2B")!!
        assertEquals(AkFamilyAdapter.PowerFlags(lock = true, lamp = false, demo = false, fan = true, on = true), state.akPowerFlags)
        assertEquals(true, state.power)

        val slot = parse("83 11 08 00 14 00 3E 02 03 08 00 00 00 00 00 00 1E 00 3C")!!
        assertEquals(listOf(DeviceSchedule(1, true, 0x3E, 480, 1200, 30, 60, 2)), slot.schedules)
        assertEquals(listOf<Any?>("2.0", true, 3), listOf(slot.revision, slot.capabilities.independentWorkPause, slot.capabilities.gradeCyclesMax))
        assertNull(parse("83 16 08 00 14 00 3E 02 03 08 00 00 00 00 00"))

        val limits = parse("84 00 05 01 2C 00 05 03 84")!!
        assertEquals(listOf<Any?>("AK custom limits", 5, 300, 5, 900), listOf(limits.detail, limits.capabilities.customRangeMin,
            limits.capabilities.customRangeMax, limits.capabilities.recordRangeMin, limits.capabilities.recordRangeMax))
        assertNull(parse("84 01 2C 00 05 00 05 03 84"))

        assertEquals(AkCommandAck(0x2a, 3), parse("AA 03")!!.akAck)
        assertEquals(AkCommandAck(0x2a, 1, 2), parse("AA 01 02")!!.akAck)
        assertNull(parse("AA 01 06"))
        assertEquals(AkCommandAck(0x2d), parse("AD")!!.akAck)
        assertNull(parse("99 00"))
    }
}
