/*
 * Pairs a family result with its reason; valid excludes UNKNOWN and AMBIGUOUS.
 */
package eg.aroma.smartcontrol

data class FamilySelection(val family: BleFamily, val reason: String) {
    val valid: Boolean get() = family != BleFamily.UNKNOWN && family != BleFamily.AMBIGUOUS
}
