/*
 * Holds an advertisement's name, manufacturer ids and payloads, and derives from them a family
 * hint and whether AK heartbeats are needed.
 */
package eg.aroma.smartcontrol

data class AdvertisementEvidence(
    val name: String,
    val manufacturerIds: Set<Int>,
    val manufacturerData: Map<Int, ByteArray> = emptyMap()
) {
    // Guesses the device family from the advertised manufacturer ids and the device name.
    val hint: BleFamily
        get() = when {
            // Checked first, so id 22851 alongside either GW id yields AMBIGUOUS instead of AK or
            // GW.
            22851 in manufacturerIds && (17932 in manufacturerIds || 61441 in manufacturerIds) -> BleFamily.AMBIGUOUS
            17932 in manufacturerIds || 61441 in manufacturerIds -> BleFamily.GW
            22851 in manufacturerIds || name.equals("BOMIDI_AD02", ignoreCase = true) -> BleFamily.AK
            else -> BleFamily.UNKNOWN
        }

    /**
     * True only if the id 22851 payload's first byte is 2; missing or empty gives false.
     */
    val akHeartbeatRequired: Boolean
        get() = manufacturerData[22851]?.firstOrNull()?.toInt() == 2
}
