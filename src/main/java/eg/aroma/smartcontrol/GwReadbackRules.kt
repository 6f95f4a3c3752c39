/*
 * Checks a device readback against expected GW state. The match functions return null when the
 * report lacks the data, so a caller can tell an unknown result from a mismatch.
 */
package eg.aroma.smartcontrol

object GwReadbackRules {
    fun hasControlState(power: Boolean?, ordinary: GwFamilyAdapter.OrdinaryState?): Boolean =
        power != null && ordinary?.tasks?.isNotEmpty() == true

    fun taskMatches(report: DeviceReadback, slot: Int, enabled: Boolean, expected: GwFamilyAdapter.Task?): Boolean? {
        // Slot is 1-based, so slot 0 or a slot past the list gives null.
        val actual = report.gwOrdinaryState?.tasks?.getOrNull(slot - 1) ?: return null
        return actual.enabled == enabled && (expected == null || actual == expected)
    }

    fun gearMatches(report: DeviceReadback, expected: GwFamilyAdapter.SharedGear?): Boolean? {
        if (expected == null) return true
        val actual = report.gwSharedGear ?: return null
        return actual.runSeconds == expected.runSeconds && actual.pauseSeconds == expected.pauseSeconds
    }
}
