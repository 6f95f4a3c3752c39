/*
 * Holds one shared protocol adapter per supported BLE family.
 */
package eg.aroma.smartcontrol

object AdapterRegistry {
    val bestCore = BestCoreFamilyAdapter()
    val ak = AkFamilyAdapter()
    val gw = GwFamilyAdapter()

    /**
     * Families without an adapter, such as AMBIGUOUS or UNKNOWN, return null.
     */
    internal fun adapter(family: BleFamily): FamilyProtocolAdapter? = when (family) {
        BleFamily.BEST_CORE -> bestCore
        BleFamily.AK -> ak
        BleFamily.GW -> gw
        else -> null
    }
}
