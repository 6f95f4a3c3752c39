/*
 * Turns a technical BLE name into a customer-facing one. A BEST_CORE name or family wins first,
 * then model checks on the trimmed uppercase name. Failing those, a blank name gets the generic
 * label and any other name passes through unchanged.
 */
package eg.aroma.smartcontrol

import java.util.Locale

object DeviceBranding {
    fun customerName(technicalName: String, family: BleFamily = BleFamily.UNKNOWN): String {
        val normalized = technicalName.trim().uppercase(Locale.US)
        return when {
            normalized == "BEST CORE BLE" || family == BleFamily.BEST_CORE -> "AROMA EG Diffuser"
            normalized.startsWith("SA_A320") -> "Home 2.1"
            normalized == "AE109-B3" || normalized == "AE109-V3" -> "Home 2.0"
            technicalName.isBlank() -> "AROMA EG Diffuser"
            else -> technicalName
        }
    }
}
