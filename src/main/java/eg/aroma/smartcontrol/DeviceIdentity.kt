/*
 * Immutable value pairing a device's address and name with its family and optional identifying
 * details.
 */
package eg.aroma.smartcontrol

data class DeviceIdentity(
    val address: String,
    val name: String,
    val family: BleFamily,
    val revision: String? = null,
    val firmware: String? = null,
    val modelNode: Int? = null,
    val pid: Int? = null,
)
