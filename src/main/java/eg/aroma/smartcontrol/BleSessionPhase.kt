/*
 * Stages of a BLE session from disconnected through ready, plus a separate FAILED phase.
 */
package eg.aroma.smartcontrol

enum class BleSessionPhase {
    DISCONNECTED, SCANNING, CONNECTING, SERVICES_DISCOVERED, NOTIFICATIONS_ENABLED,
    AUTHENTICATING, VERSION_IDENTIFIED, CAPABILITIES_LOADED, SCHEDULES_READ, READY, FAILED
}
