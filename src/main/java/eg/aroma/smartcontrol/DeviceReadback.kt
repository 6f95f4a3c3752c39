/*
 * Immutable snapshot of what was read back from a device. Every field except family has a default,
 * so each reading sets only what it learned and leaves the rest null or empty.
 */
package eg.aroma.smartcontrol

/**
 * Fields prefixed ak or gw hold types from the matching adapter, so one readback class can carry
 * any family's state.
 */
data class DeviceReadback(
    val family: BleFamily,
    val revision: String? = null,
    val power: Boolean? = null,
    val schedules: List<DeviceSchedule> = emptyList(),
    val capabilities: DeviceCapabilities = DeviceCapabilities(),
    val authenticated: Boolean? = null,
    val detail: String = "",
    val akPowerFlags: AkFamilyAdapter.PowerFlags? = null,
    val gradeCycles: List<Pair<Int, Int>> = emptyList(),
    val oilRemainingMl: Int? = null,
    val akSchedule: AkFamilyAdapter.AkSchedule? = null,
    val akAck: AkCommandAck? = null,
    val gwOrdinaryState: GwFamilyAdapter.OrdinaryState? = null,
    val gwSharedGear: GwFamilyAdapter.SharedGear? = null,
    val gwFanState: GwFamilyAdapter.FanState? = null,
    val modelName: String? = null,
    val firmware: String? = null,
    val brandCode: String? = null,
)
