/*
 * Keeps per-address memory so callers act on each scan result or event only when it is new. Every
 * method synchronizes on the instance, so callbacks on different threads share one consistent
 * state, and reset() forgets everything.
 */
package eg.aroma.smartcontrol

import kotlin.math.abs

/** Deduplicates scan updates and first-time events per device address. */
class ScanUpdateGate {
    private data class Displayed(val name: String, val rssi: Int, val atMs: Long)
    private val displayed = mutableMapOf<String, Displayed>()
    private val announcedCandidates = mutableSetOf<String>()
    private val requestedProbes = mutableSetOf<String>()
    private val recordedAk = mutableSetOf<String>()
    private val heartbeatPrefixes = mutableMapOf<String, Byte>()

    @Synchronized
    fun reset() {
        displayed.clear(); announcedCandidates.clear(); requestedProbes.clear()
        recordedAk.clear(); heartbeatPrefixes.clear()
    }

    @Synchronized
    fun shouldDisplay(address: String, name: String, rssi: Int, nowMs: Long): Boolean {
        val previous = displayed[address]
        // A repeat with the same name is dropped if it arrives within 1 s or its RSSI moved by
        // less than 8: −60 then −66 at 2 s is dropped, but −60 then −70 at 2 s is shown. A name
        // change is always shown, and only shown results update the stored values.
        if (previous != null && previous.name == name && (nowMs - previous.atMs < 1_000L || abs(rssi - previous.rssi) < 8)) return false
        displayed[address] = Displayed(name, rssi, nowMs)
        return true
    }

    @Synchronized
    fun firstCandidate(address: String): Boolean = announcedCandidates.add(address)

    @Synchronized
    fun firstProbe(address: String): Boolean = requestedProbes.add(address)

    @Synchronized
    fun firstAkEvidence(address: String): Boolean = recordedAk.add(address)

    @Synchronized
    fun heartbeatChanged(address: String, prefix: Byte): Boolean {
        val previous = heartbeatPrefixes[address]
        if (previous == prefix) return false
        heartbeatPrefixes[address] = prefix
        return true
    }
}
