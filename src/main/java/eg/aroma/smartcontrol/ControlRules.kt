/*
 * Validates and steps timing values and compares schedule data against board slots. Work times run
 * in 5-second steps from 5 to 300, while pause times add a fixed list of longer values up to 900.
 * The other helpers build per-device keys, pick free slots, deduplicate PCB mappings and test slot
 * matches and activity.
 */
package eg.aroma.smartcontrol

import java.util.Locale

object ControlRules {
    const val MIN_SECONDS = 5
    const val MAX_STEP_SECONDS = 300

    fun validWorkSeconds(value: Int): Boolean =
        value in MIN_SECONDS..MAX_STEP_SECONDS && value % MIN_SECONDS == 0

    fun validPauseSeconds(value: Int): Boolean =
        validWorkSeconds(value) || value in setOf(350, 400, 450, 500, 600, 700, 800, 900)

    /**
     * Steps only work values, so 300 up gives 305, which fails validWorkSeconds and returns null;
     * 5 down gives null the same way.
     */
    fun stepSeconds(current: Int, direction: Int): Int? {
        if (direction != -1 && direction != 1) return null
        if (current !in MIN_SECONDS..MAX_STEP_SECONDS || current % MIN_SECONDS != 0) return null
        val next = current + direction * MIN_SECONDS
        return next.takeIf(::validWorkSeconds)
    }

    fun stepPauseSeconds(current: Int, direction: Int): Int? {
        if (direction != -1 && direction != 1) return null
        // Pause values form one ordered list, so 300 up yields 350, and 900 up yields null through
        // getOrNull.
        val values = (MIN_SECONDS..MAX_STEP_SECONDS step MIN_SECONDS).toList() + listOf(350, 400, 450, 500, 600, 700, 800, 900)
        val index = values.indexOf(current)
        return if (index < 0) null else values.getOrNull(index + direction)
    }

    /**
     * For example, address aa:bb with suffix name gives device_AA_BB_name.
     */
    fun deviceKey(address: String, suffix: String): String =
        "device_${address.uppercase(Locale.US).replace(':', '_')}_$suffix"

    fun availableSlot(report: ProtocolAdapter.BoardReport, reserved: Set<Int>): Int? =
        report.slots.firstOrNull { !it.configured && it.slot !in reserved }?.slot

    // Clears PCB slot mappings that are out of range or already taken by an earlier draft.
    fun uniquePcbSlotMappings(drafts: List<Schedule>): List<Schedule> {
        // Only in-range slots reach add, so the first draft claiming a slot keeps it and later
        // ones are cleared.
        val used = linkedSetOf<Int>()
        return drafts.map { draft ->
            val slot = draft.pcbSlot
            if (slot == null || slot in 1..ProtocolAdapter.PCB_SCHEDULE_CAPACITY && used.add(slot)) draft
            else draft.copy(days = draft.days.clone(), pcbSlot = null)
        }
    }

    fun matchesSchedule(
        slot: ProtocolAdapter.BoardSlot?, days: BooleanArray, startMinutes: Int,
        endMinutes: Int, work: Int, pause: Int
    ): Boolean {
        if (slot == null || !slot.configured || days.size != 7) return false
        // Bit i stands for days[i], so days[0] and days[2] enabled give mask 5.
        val expectedMask = days.foldIndexed(0) { index, mask, enabled -> if (enabled) mask or (1 shl index) else mask }
        return slot.weekdayMask == expectedMask &&
            slot.startHour * 60 + slot.startMinute == startMinutes &&
            slot.endHour * 60 + slot.endMinute == endMinutes &&
            slot.workSeconds == work && slot.pauseSeconds == pause
    }

    fun activeAt(
        slot: ProtocolAdapter.BoardSlot, mondayZeroDay: Int, minuteOfDay: Int
    ): Boolean {
        if (!slot.configured || !slot.enabled || mondayZeroDay !in 0..6 || minuteOfDay !in 0..1439) return false
        if (slot.weekdayMask and (1 shl mondayZeroDay) == 0) return false
        val start = slot.startHour * 60 + slot.startMinute
        val end = slot.endHour * 60 + slot.endMinute
        // The end minute is exclusive: with start 480 and end 540, the slot is active from 480 to
        // 539.
        return minuteOfDay in start until end
    }
}
