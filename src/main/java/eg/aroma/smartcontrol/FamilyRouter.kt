/*
 * Classifies a connected device into one BLE family by looking for a complete notify/write
 * characteristic pair among the discovered GATT endpoints. It then checks the result against the
 * advertisement hint. Only one detected family that agrees with the hint gives a valid selection.
 * Otherwise the result is UNKNOWN or AMBIGUOUS, with a reason.
 */
package eg.aroma.smartcontrol

object FamilyRouter {
    const val FFF0 = "0000fff0-0000-1000-8000-00805f9b34fb"
    const val FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb"
    const val FFF2 = "0000fff2-0000-1000-8000-00805f9b34fb"
    const val FFF6 = "0000fff6-0000-1000-8000-00805f9b34fb"
    const val EE01 = "0000ee01-0000-1000-8000-00805f9b34fb"
    const val EE02 = "0000ee02-0000-1000-8000-00805f9b34fb"
    const val EE03 = "0000ee03-0000-1000-8000-00805f9b34fb"

    fun select(ad: AdvertisementEvidence, endpoints: Collection<GattEndpoint>): FamilySelection {
        // Compares service and characteristic without case and returns the first matching
        // endpoint, or null.
        fun has(service: String, characteristic: String) =
            endpoints.find { it.service.equals(service, true) && it.characteristic.equals(characteristic, true) }

        // FFF1 must notify and FFF2 must accept write requests. A missing endpoint makes the
        // result false.
        val bestCore = has(FFF0, FFF1)?.let { it.notifiable && has(FFF0, FFF2)?.writeRequest == true } == true
        val ak = has(FFF0, FFF6)?.let { it.notifiable && it.writable } == true
        val gw = has(EE01, EE02)?.let { it.notifiable && has(EE01, EE03)?.writable == true } == true
        val detected = listOf(
            BleFamily.BEST_CORE to bestCore,
            BleFamily.AK to ak,
            BleFamily.GW to gw,
        ).filter { it.second }.map { it.first }
        // No detected pair gives UNKNOWN, and two or more give AMBIGUOUS.
        if (detected.size != 1) {
            return FamilySelection(
                if (detected.isEmpty()) BleFamily.UNKNOWN else BleFamily.AMBIGUOUS,
                if (detected.isEmpty()) "No complete control/notification GATT pair"
                else "Conflicting GATT families"
            )
        }
        val family = detected.single()
        // An UNKNOWN hint accepts the GATT result. For example, a GW hint with BEST_CORE detected
        // gives AMBIGUOUS.
        if (ad.hint == BleFamily.AMBIGUOUS || (ad.hint != BleFamily.UNKNOWN && ad.hint != family)) {
            return FamilySelection(BleFamily.AMBIGUOUS, "Advertisement and GATT classification conflict")
        }
        return FamilySelection(family, "Validated ${family.name} characteristic pair")
    }
}
