/*
 * Contract for a per-family adapter: its characteristic UUIDs, write flag and notification parser.
 */
package eg.aroma.smartcontrol

internal interface FamilyProtocolAdapter {
    val family: BleFamily
    val writeUuid: String
    val notifyUuid: String
    val hardwareWriteEnabled: Boolean
    fun parseNotification(bytes: ByteArray): DeviceReadback?
}
