/*
 * Checks the GW-family adapter's encoders and parser against fixed hex strings, and that an
 * encoded ordinary-task frame reads back to the same state. The state is read back from a whole
 * payload and also from GwFragmenter pieces fed one at a time to parseNotification. The shared
 * gear and tasks fixtures are used by several tests. The second task has power 0, and the tests
 * expect that to be what lets the shared gear travel in the task frame.
 */
package eg.aroma.smartcontrol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GwFamilyAdapterTest {
    private val gw = GwFamilyAdapter()
    /**
     * The !! turns an encoder's null refusal into a test failure instead of a comparison against
     * null.
     */
    private fun hex(bytes: ByteArray?) = ProtocolAdapter.hex(bytes!!)
    /**
     * parseManualHex returns null on malformed text, so a typo in a fixture fails here rather than
     * later.
     */
    private fun payload(text: String) = ProtocolAdapter.parseManualHex(text)!!
    /**
     * The readback test expects the third and fourth values to come back as minRunSeconds 5 and
     * maxRunSeconds 600.
     */
    private val gear = GwFamilyAdapter.SharedGear(30, 300, 5, 600, 10, 900)
    /**
     * Times are minutes from midnight: 8*60 = 480 to 24*60 = 1440, so an end at midnight is
     * allowed, and 14*60+30 = 870 to 1080. The parser returns these tasks as DeviceSchedule ids 1
     * and 2, in list order.
     */
    private val tasks = listOf(
        GwFamilyAdapter.Task(true, 0x1F, 8 * 60, 24 * 60, 1, 2),
        GwFamilyAdapter.Task(false, 0x60, 14 * 60 + 30, 18 * 60, 1, 0),
    )

    @Test
    fun loginPowerAndFanFrames() {
        // A login code must be exactly four characters. The last four bytes are the ASCII codes of
        // "1357"; three characters or an embedded newline make the encoder return null.
        assertEquals("0B 01 FF 01 00 0D AF 00 05 01 31 33 35 37", hex(gw.encodeLogin("1357")))
        assertNull(gw.encodeLogin("135"))
        assertNull(gw.encodeLogin("13\n7"))
        assertEquals("FF 01 00 01 01 01", hex(gw.encodePower(true)))
        // The second argument 4 becomes the last byte. A second argument of 6, or 6 as the
        // FanState's third value, makes the encoder refuse.
        assertEquals("FF 01 00 02 AF 00 03 02 05 04", hex(gw.encodeFan(GwFamilyAdapter.FanState(2, 5, 1), 4)))
        assertNull(gw.encodeFan(GwFamilyAdapter.FanState(2, 5, 1), 6))
        assertNull(gw.encodeFan(GwFamilyAdapter.FanState(2, 5, 6), 1))
    }

    @Test
    fun ordinaryTasksReadBackByParsePayload() {
        val state = GwFamilyAdapter.OrdinaryState(tasks, 2, 3, gear)
        val frame = gw.encodeOrdinaryTasks(state)!!
        // take(53) keeps the first 18 bytes: each byte is two hex digits plus a space, and 18 × 3
        // − 1 = 53.
        assertEquals("FF 02 00 04 AF 00 1A 01 00 00 02 9F 08 00 18 00 01 02", hex(frame).take(53))
        val readback = gw.parsePayload(frame)!!
        assertEquals(state, readback.gwOrdinaryState)
        assertEquals(gear, readback.gwSharedGear)
        assertEquals(listOf(DeviceSchedule(1, true, 0x1F, 480, 1440, grade = 2), DeviceSchedule(2, false, 0x60, 870, 1080, grade = 0)), readback.schedules)
        assertEquals(listOf<Any?>(2, 5, 600, true), listOf(readback.capabilities.plantSegmentLimit, readback.capabilities.minRunSeconds,
            readback.capabilities.maxRunSeconds, readback.capabilities.node23ConstraintSet))

        // Through fragments, as notifications arrive.
        val fragments = GwFragmenter.fragment(frame, 9)!!
        // Every piece except the last returns null, so the adapter must buffer fragments until the
        // frame is complete.
        fragments.dropLast(1).forEach { assertNull(gw.parseNotification(it)) }
        assertEquals(state, gw.parseNotification(fragments.last())!!.gwOrdinaryState)
    }

    @Test
    fun theGearGoesOnlyWithAPowerZeroTask() {
        val withoutZero = tasks.map { it.copy(power = 1) }
        // The OrdinaryState overload still encodes when no task has power 0 (the frame starts "FF
        // 01", which take(5) keeps). The list overload on the next line refuses the same tasks
        // when a gear is given.
        assertEquals("FF 01", hex(gw.encodeOrdinaryTasks(GwFamilyAdapter.OrdinaryState(withoutZero, 0, 0, gear))).take(5))
        assertNull(gw.encodeOrdinaryTasks(withoutZero, 0, 0, gear))
        assertNull(gw.encodeOrdinaryTasks(tasks, 0, 0, null))
        // A 70 000-second pause in the gear makes the whole task frame refuse to encode.
        assertNull(gw.encodeOrdinaryTasks(tasks, 0, 0, gear.copy(maxPauseSeconds = 70_000)))
        // An end of 1441 is past the last minute of a day; a mask of 0x80 sets a bit above the low
        // seven weekday bits.
        assertNull(gw.encodeOrdinaryTasks(listOf(tasks[0].copy(endMinutes = 1441)), 0, 0))
        assertNull(gw.encodeOrdinaryTasks(listOf(tasks[0].copy(weekdayMask = 0x80)), 0, 0))
    }

    @Test
    fun reportsAndRefusals() {
        val report = gw.parsePayload(payload("00 04 00 01 01 01 00 0D 01 A1 00 02 AF 00 03 01 03 02 00 0E AF 00 09 02 00 0A 00 32 00 14 00 28"))!!
        // The report fills power, authentication, fan state, the grade cycle pairs and the
        // capability counts all from one payload.
        assertEquals(listOf<Any?>(true, true, GwFamilyAdapter.FanState(1, 3, 2), listOf(10 to 50, 20 to 40), 2, 3),
            listOf(report.power, report.authenticated, report.gwFanState, report.gradeCycles, report.capabilities.gradeCount, report.capabilities.firmwareMaxGear))
        // authenticated is three-valued: byte A0 gives false, and an unrecognised byte such as 7E
        // gives null rather than false.
        assertEquals(false, gw.parsePayload(payload("00 01 00 0D 01 A0"))!!.authenticated)
        assertNull(gw.parsePayload(payload("00 01 00 0D 01 7E"))!!.authenticated)
        // The expected text shows that the brand's zero padding and the model's leading space are
        // stripped.
        assertEquals(listOf("BRAND", "PLANT"), gw.parsePayload(payload("00 02 00 05 BF 00 06 42 52 41 4E 44 00 00 06 BF 00 06 20 50 4C 41 4E 54")).let {
            listOf(it!!.brandCode, it.modelName)
        })

        val frame = gw.encodeOrdinaryTasks(GwFamilyAdapter.OrdinaryState(tasks, 2, 3, gear))!!
        // Overwriting byte 7 + 2*7 + 4 + 1 = 26 with 0x65 must make the whole parse fail.
        assertNull(gw.parsePayload(frame.copyOf().also { it[7 + 2 * 7 + 4 + 1] = 0x65 }))
        // Even one trailing byte makes the parse fail, so the payload length has to match exactly.
        assertNull(gw.parsePayload(frame + 0))
        assertNull(gw.parsePayload(payload("00 02 00 01 01 01")))
        assertNull(gw.parsePayload(payload("01 00")))
        assertNull(gw.parsePayload(payload("00 01 00 0F AF 00 0C 00 1E 00 3C 00 64 00 05 00 05 00 0A")))
    }
}
