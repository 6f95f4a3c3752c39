/*
 * Converts weekday choices between a Monday-first boolean array and the device mask, which has
 * Sunday at bit 0, and compares two schedules field by field.
 */
package eg.aroma.smartcontrol

internal object AkScheduleRules {
    // Device bit 0 is Sunday and bit 1 is Monday. The array lists Monday first.
    fun toDeviceDays(mondayFirst: BooleanArray): Int? {
        // Returns null unless there are exactly seven entries. Example: Monday and Sunday set give
        // bits 1 and 0, so the mask is 3.
        if (mondayFirst.size != 7) return null
        var mask = 0
        for (weekday in 0..6) {
            if (mondayFirst[weekday]) mask = mask or (1 shl ((weekday + 1) % 7))
        }
        return mask
    }

    // Masks outside the seven weekday bits are rejected.
    fun fromDeviceDays(mask: Int): BooleanArray? {
        if (mask !in 0..127) return null
        return BooleanArray(7) {
            // Index it maps to bit (it + 1) % 7, which undoes toDeviceDays.
            mask and (1 shl ((it + 1) % 7)) != 0
        }
    }

    /**
     * customWork and customPause are compared only when expected is in custom mode; otherwise
     * differing values in them still match.
     */
    fun matches(expected: AkFamilyAdapter.AkSchedule,
                actual: AkFamilyAdapter.AkSchedule): Boolean =
        expected.revision == actual.revision &&
            expected.aroma == actual.aroma &&
            expected.slot == actual.slot &&
            expected.enabled == actual.enabled &&
            expected.visible == actual.visible &&
            expected.fan == actual.fan &&
            expected.totalFan == actual.totalFan &&
            expected.totalFog == actual.totalFog &&
            expected.weekdayMask == actual.weekdayMask &&
            expected.startMinutes == actual.startMinutes &&
            expected.endMinutes == actual.endMinutes &&
            expected.grade == actual.grade &&
            expected.customMode == actual.customMode &&
            (expected.customMode != true ||
                (expected.customWork == actual.customWork &&
                    expected.customPause == actual.customPause))
}
