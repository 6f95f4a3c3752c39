/*
 * Decides which scanned devices to offer or probe, using name patterns, manufacturer ids and
 * advertised service UUID prefixes, and ranks the resulting candidates.
 */
package eg.aroma.smartcontrol

import java.util.Locale

internal object DiscoveryRules {
    fun selectableFamilyName(name: String): Boolean {
        // Trimming and uppercasing make the family-name match ignore surrounding spaces and case.
        val normalized = name.trim().uppercase(Locale.US)
        return normalized.startsWith("SA_A320_") || normalized == "AE109-B3" || normalized == "AE109-V3"
    }

    fun selectableAdvertisement(manufacturerIds: Set<Int>): Boolean =
        manufacturerIds.any { it == 0x5943 || it == 0x460C || it == 0xF001 }

    fun shouldProbe(name: String, advertisedUuids: Collection<String>, manufacturerIds: Set<Int> = emptySet()): Boolean {
        val label = name.lowercase(Locale.US)
        // A matching manufacturer id returns early, so the name and UUID checks run only when no
        // id matches.
        if (manufacturerIds.any { it == 0x5943 || it == 0x460C || it == 0xF001 }) return true
        if (label == "bomidi_ad02" || label == "ble device") return true
        return label.contains("best core") ||
            label.contains("aroma") ||
            label.contains("-xxj-") ||
            advertisedUuids.any {
                // The true argument makes these prefix checks ignore case.
                it.startsWith("0000fff0-", true) || it.startsWith("0000ae30-", true) ||
                    it.startsWith("0000ee01-", true)
            }
    }

    /**
     * Returns the whole address when it is shorter than eight characters.
     */
    fun shortId(address: String): String = address.takeLast(8)

    data class Candidate(val address: String, val rssi: Int, val verified: Boolean)

    /**
     * Duplicate addresses that differ only in case keep their first occurrence. Verified
     * candidates come first, then stronger RSSI (-40 before -70), then address order.
     */
    fun sorted(candidates: Collection<Candidate>): List<Candidate> =
        candidates.distinctBy { it.address.uppercase(Locale.US) }
            .sortedWith(
                compareByDescending<Candidate> { it.verified }
                    .thenByDescending { it.rssi }
                    .thenBy { it.address }
            )
}
