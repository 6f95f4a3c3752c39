/*
 * Unit tests for the pure rule objects that sit beside the protocol adapters. They cover work and
 * pause steps, device keys, free board slots and de-duplicated slot mappings, and schedule
 * matching against a board slot. They also cover Schedule JSON defaults, clearing a weekday, and
 * the oil estimates for generic and AK schedules. Last come AK day-mask conversion and GW task
 * validation and readback comparison. Each rule is tested at its edges, with null standing for a
 * refused input or an unknown comparison.
 */
package eg.aroma.smartcontrol

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Splits minutes into hour and minute (540 becomes 9 and 0) and fixes work at 30 and pause at
     * 50.
     */
    private fun slot(id: Int, enabled: Boolean, mask: Int, start: Int, end: Int) =
        ProtocolAdapter.BoardSlot(id, enabled, mask, start / 60, start % 60, end / 60, end % 60, 30, 50)

    @Test
    fun workAndPauseValidationAndStepsAtBothEnds() {
        // Work of 5 and 300 is valid; 0, 7 and 600 are not. stepSeconds takes only a direction of
        // −1 or +1, refuses to leave the valid range, and refuses to start from an invalid value;
        // 10 stepped down gives 5.
        assertTrue(ControlRules.validWorkSeconds(5) && ControlRules.validWorkSeconds(300))
        assertFalse(ControlRules.validWorkSeconds(0) || ControlRules.validWorkSeconds(7) || ControlRules.validWorkSeconds(600))
        assertTrue(ControlRules.validPauseSeconds(600))
        assertFalse(ControlRules.validPauseSeconds(550))
        assertNull(ControlRules.stepSeconds(5, -1))
        assertNull(ControlRules.stepSeconds(300, 1))
        assertNull(ControlRules.stepSeconds(7, 1))
        assertNull(ControlRules.stepSeconds(10, 2))
        assertEquals(5, ControlRules.stepSeconds(10, -1))
        // A pause steps by 50 around 300. The test expects no step from 900 up, from 5 down, or
        // from the invalid 550.
        assertEquals(350, ControlRules.stepPauseSeconds(300, 1))
        assertEquals(300, ControlRules.stepPauseSeconds(350, -1))
        assertNull(ControlRules.stepPauseSeconds(900, 1))
        assertNull(ControlRules.stepPauseSeconds(5, -1))
        assertNull(ControlRules.stepPauseSeconds(550, 1))
    }

    @Test
    fun deviceKeyAvailableSlotAndUniquePcbSlots() {
        // The address is upper-cased and its colons become underscores, between a "device_" prefix
        // and the suffix.
        assertEquals("device_AA_BB_CC_DD_EE_0F_name", ControlRules.deviceKey("aa:bb:cc:dd:ee:0f", "name"))
        val report = ProtocolAdapter.BoardReport(listOf(slot(1, true, 1, 540, 600), slot(2, false, 0, 0, 0), slot(3, false, 0, 0, 0)))
        // Slot 1 is configured and slot 2 is excluded, so slot 3 is returned. With 3 also
        // excluded, nothing is left and the result is null.
        assertEquals(3, ControlRules.availableSlot(report, setOf(2)))
        assertNull(ControlRules.availableSlot(report, setOf(2, 3)))

        val drafts = listOf(2, 2, 7, null, 3).map { Schedule(id = 1, pcbSlot = it) }
        val unique = ControlRules.uniquePcbSlotMappings(drafts)
        // The first claim on a slot keeps it. The repeated 2 and the out-of-range 7 become null,
        // and null stays null.
        assertEquals(listOf(2, null, null, null, 3), unique.map { it.pcbSlot })
        // An unchanged entry comes back as the same instance; a changed one is a copy with its own
        // days array.
        assertSame(drafts[0], unique[0])
        assertNotSame(drafts[1].days, unique[1].days)
    }

    @Test
    fun matchesScheduleAndActiveAtWithEndExclusive() {
        // Mask 5 sets bits 0 and 2, matching the true entries at indices 0 and 2 of days.
        val board = slot(1, true, 5, 540, 600)
        val days = booleanArrayOf(true, false, true, false, false, false, false)
        assertTrue(ControlRules.matchesSchedule(board, days, 540, 600, 30, 50))
        // Work 35 against the slot's 30, a null slot, or a six-day array each give no match.
        assertFalse(ControlRules.matchesSchedule(board, days, 540, 600, 35, 50))
        assertFalse(ControlRules.matchesSchedule(null, days, 540, 600, 30, 50))
        assertFalse(ControlRules.matchesSchedule(board, BooleanArray(6), 540, 600, 30, 50))
        // activeAt takes a day index and a minute. The end is exclusive, so 599 is active and 600
        // is not.
        assertTrue(ControlRules.activeAt(board, 0, 540) && ControlRules.activeAt(board, 2, 599))
        assertFalse(ControlRules.activeAt(board, 0, 600))
        // Day 1 is outside mask 5, and a disabled slot is never active here.
        assertFalse(ControlRules.activeAt(board, 1, 550))
        assertFalse(ControlRules.activeAt(board.copy(enabled = false), 0, 550))
        // 580 lies outside a slot that runs from 600 to 540.
        assertFalse(ControlRules.activeAt(slot(1, true, 1, 600, 540), 0, 580))
    }

    @Test
    fun scheduleJsonRoundTripAndDefaults() {
        val schedule = Schedule(7, "Lobby", true, booleanArrayOf(true, false, true, false, false, false, true), 60, 120, 20, 40, false, 3, 2, true)
        // Round-tripping through a fresh JSONObject must keep the JSON text and the days array
        // unchanged.
        val back = Schedule.fromJson(JSONObject(schedule.toJson().toString()))
        assertEquals(schedule.toJson().toString(), back.toJson().toString())
        assertArrayEquals(schedule.days, back.days)

        // The days field is missing, pcbSlot is 0, work is 0 and end is 2000, so fromJson has to
        // fall back or clamp for each.
        val defaults = Schedule.fromJson(JSONObject("""{"id":1,"pcbSlot":0,"work":0,"end":2000}"""))
        assertArrayEquals(BooleanArray(7) { true }, defaults.days)
        // The defaults are all seven days, start 540 and pause 50. End 2000 is clamped to 1440,
        // work 0 becomes 1, and grade is 1.
        assertEquals(listOf(540, 1440, 1, 50, 1), listOf(defaults.startMinutes, defaults.endMinutes, defaults.workSeconds, defaults.pauseSeconds, defaults.grade))
        assertEquals("Setting", defaults.title)
        // pcbSlot 0 reads as unset, and an unset slot is left out of toJson.
        assertNull(defaults.pcbSlot)
        assertFalse(defaults.toJson().has("pcbSlot"))
    }

    @Test
    fun clearDayLeavesTheInputArraysAlone() {
        val monday = Schedule(id = 1, days = booleanArrayOf(true, true, false, false, false, false, false))
        val other = Schedule(id = 2, days = booleanArrayOf(false, true, false, false, false, false, false))
        // Clears index 0 on a copy of each schedule that has it set. The schedule without index 0
        // is returned as the same instance.
        val cleared = ScheduleDayRules.clearDay(listOf(monday, other), 0)
        assertArrayEquals(booleanArrayOf(false, true, false, false, false, false, false), cleared[0].days)
        // The original monday array is left untouched; a day index of 7 throws.
        assertTrue(monday.days[0])
        assertSame(other, cleared[1])
        assertTrue(runCatching { ScheduleDayRules.clearDay(listOf(monday), 7) }.isFailure)
    }

    @Test
    fun oilEstimate() {
        // The expected result fits 60 / (2 × 6) = 5.0. An empty level gives 0. NaN, a zero rate,
        // 24.5 hours or a negative level gives null.
        assertEquals(5.0, OilEstimate.remainingDays(60.0, 2.0, 6.0)!!, 1e-9)
        assertEquals(0.0, OilEstimate.remainingDays(0.0, 2.0, 6.0)!!, 1e-9)
        assertNull(OilEstimate.remainingDays(Double.NaN, 2.0, 6.0))
        assertNull(OilEstimate.remainingDays(60.0, 0.0, 6.0))
        assertNull(OilEstimate.remainingDays(60.0, 2.0, 24.5))
        assertNull(OilEstimate.remainingDays(-1.0, 2.0, 6.0))
    }

    /**
     * A V3 custom-mode schedule in slot 1 at grade 1; work and pause default to 10 and 20 and can
     * be set to null.
     */
    private fun ak(mask: Int, start: Int, end: Int, work: Int? = 10, pause: Int? = 20) = AkFamilyAdapter.AkSchedule(
        AkFamilyAdapter.Revision.V3, 1, enabled = true, weekdayMask = mask, startMinutes = start, endMinutes = end,
        grade = 1, customWork = work, customPause = pause, customMode = true,
    )

    @Test
    fun akOilPlanningWeeksOvernightAndConflicts() {
        val calibration = AkOilPlanning.Calibration(10, 20, 2.0)
        // Mask 0x3E sets five bits, for five days of 9:00 to 17:00: 8 h × 5 = 40 hours. At 2.0 per
        // hour, that is 80 per week.
        val week = AkOilPlanning.estimate(listOf(ak(0x3E, 9 * 60, 17 * 60)), calibration, 200.0, 100.0)!!
        assertEquals(40.0, week.operatingHoursPerWeek, 1e-9)
        assertEquals(5, week.operatingDaysPerWeek)
        assertEquals(80.0, week.mlPerWeek, 1e-9)
        // The last two arguments act as a capacity and a level: 100 of 200 gives 50 percent. 100 /
        // 80 × 7 = 8.75 days, which the refill day rounds up to 9.
        assertEquals(50.0, week.oilPercent, 1e-9)
        assertEquals(8.75, week.calendarDaysRemaining, 1e-9)
        assertEquals(9L, week.refillAfterCalendarDays)

        // Sunday 22:00 to 02:00 runs past the week's end and is split into its last and first hours.
        val overnight = AkOilPlanning.estimate(listOf(ak(0x01, 22 * 60, 2 * 60)), calibration, 200.0, 100.0)!!
        // Four hours in all, counted on two separate days of the week.
        assertEquals(4.0, overnight.operatingHoursPerWeek, 1e-9)
        assertEquals(2, overnight.operatingDaysPerWeek)

        val clash = listOf(ak(0x02, 9 * 60, 12 * 60), ak(0x02, 11 * 60, 13 * 60, 20, 20))
        // Both schedules run on mask 0x02 and overlap from 11:00 to 12:00 with different work, so
        // no estimate is made.
        assertNull(AkOilPlanning.estimate(clash, calibration, 200.0, 100.0))
        // A custom schedule without work and pause, or a level of 300 above the 200 capacity, also
        // gives null.
        assertNull(AkOilPlanning.estimate(listOf(ak(0x02, 540, 600, null, null)), calibration, 200.0, 100.0))
        assertNull(AkOilPlanning.estimate(listOf(ak(0x02, 540, 600)), calibration, 200.0, 300.0))
    }

    @Test
    fun akDayMasksBothWaysAndMatches() {
        // The first and last days become the device value 3, and 3 converts back to the same
        // array. Zero gives seven false days; 128 and an array that is not seven long give null.
        assertEquals(3, AkScheduleRules.toDeviceDays(booleanArrayOf(true, false, false, false, false, false, true)))
        assertNull(AkScheduleRules.toDeviceDays(BooleanArray(6)))
        assertArrayEquals(booleanArrayOf(true, false, false, false, false, false, true), AkScheduleRules.fromDeviceDays(3))
        assertArrayEquals(BooleanArray(7), AkScheduleRules.fromDeviceDays(0))
        assertNull(AkScheduleRules.fromDeviceDays(128))
        val plain = ak(0x02, 540, 600).copy(customMode = false)
        // When customMode is off, a different customWork is ignored. When it is on, work is
        // compared. The grade is compared in both cases.
        assertTrue(AkScheduleRules.matches(plain, plain.copy(customWork = 99)))
        assertFalse(AkScheduleRules.matches(ak(0x02, 540, 600), ak(0x02, 540, 600, 99)))
        assertFalse(AkScheduleRules.matches(plain, plain.copy(grade = 2)))
    }

    @Test
    fun gwScheduleValidationErrors() {
        // A start of 600 after an end of 540 is accepted, and null means valid with grade limit 3.
        val task = GwFamilyAdapter.Task(true, 0x01, 600, 540, 1, 2)
        val gear = GwFamilyAdapter.SharedGear(30, 60, 5, 300, 5, 900)
        assertNull(GwScheduleRules.validate(task, null, 3))
        // Checks each error in turn. No day gives DAYS; an end equal to the start or past 1440
        // gives TIME; power 4 above the limit 3 gives GRADE.
        assertEquals(GwScheduleRules.Error.DAYS, GwScheduleRules.validate(task.copy(weekdayMask = 0), null, 3))
        assertEquals(GwScheduleRules.Error.TIME, GwScheduleRules.validate(task.copy(endMinutes = 600), null, 3))
        assertEquals(GwScheduleRules.Error.TIME, GwScheduleRules.validate(task.copy(endMinutes = 1441), null, 3))
        assertEquals(GwScheduleRules.Error.GRADE, GwScheduleRules.validate(task.copy(power = 4), null, 3))
        // Power 0 needs a shared gear. Without one, the error is CUSTOM_GEAR. With one, its run of
        // 301 is out of range, and a minimum pause of 1000 gives PAUSE_RANGE.
        assertEquals(GwScheduleRules.Error.CUSTOM_GEAR, GwScheduleRules.validate(task.copy(power = 0), null, 3))
        assertNull(GwScheduleRules.validate(task.copy(power = 0), gear, 3))
        assertEquals(GwScheduleRules.Error.WORK_RANGE, GwScheduleRules.validate(task.copy(power = 0), gear.copy(runSeconds = 301), 3))
        assertEquals(GwScheduleRules.Error.PAUSE_RANGE, GwScheduleRules.validate(task.copy(power = 0), gear.copy(minPauseSeconds = 1000), 3))
    }

    @Test
    fun gwReadbackRules() {
        val task = GwFamilyAdapter.Task(true, 0x01, 60, 120, 1, 2)
        val gear = GwFamilyAdapter.SharedGear(30, 60, 5, 300, 5, 900)
        val report = DeviceReadback(BleFamily.GW, gwOrdinaryState = GwFamilyAdapter.OrdinaryState(listOf(task), 0, 0), gwSharedGear = gear)
        // Control state needs a known power and at least one task; a null power or an empty list
        // fails.
        assertTrue(GwReadbackRules.hasControlState(true, report.gwOrdinaryState))
        assertFalse(GwReadbackRules.hasControlState(null, report.gwOrdinaryState))
        assertFalse(GwReadbackRules.hasControlState(true, GwFamilyAdapter.OrdinaryState(emptyList(), 0, 0)))
        // Task 1 matches when enabled and power agree. With no task to compare, only enabled
        // counts. Task 2 is not in the readback, so the result is null (unknown).
        assertEquals(true, GwReadbackRules.taskMatches(report, 1, true, task))
        assertEquals(true, GwReadbackRules.taskMatches(report, 1, true, null))
        assertEquals(false, GwReadbackRules.taskMatches(report, 1, false, null))
        assertEquals(false, GwReadbackRules.taskMatches(report, 1, true, task.copy(power = 1)))
        assertNull(GwReadbackRules.taskMatches(report, 2, true, null))
        // A changed maxRunSeconds is still a match, but a changed pauseSeconds is not.
        assertEquals(true, GwReadbackRules.gearMatches(report, gear.copy(maxRunSeconds = 10)))
        assertEquals(false, GwReadbackRules.gearMatches(report, gear.copy(pauseSeconds = 61)))
        // Expecting no gear when none was read is a match. Expecting a gear when none was read
        // gives null.
        assertEquals(true, GwReadbackRules.gearMatches(DeviceReadback(BleFamily.GW), null))
        assertNull(GwReadbackRules.gearMatches(DeviceReadback(BleFamily.GW), gear))
    }
}
