/*
 * Device families a BLE peripheral can be classified into, plus unknown and ambiguous outcomes.
 */
package eg.aroma.smartcontrol

enum class BleFamily { BEST_CORE, AK, GW, UNKNOWN, AMBIGUOUS }
