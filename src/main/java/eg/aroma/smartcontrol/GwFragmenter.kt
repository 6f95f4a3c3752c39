package eg.aroma.smartcontrol

object GwFragmenter {
    fun fragment(payload: ByteArray, transactionId: Int): List<ByteArray>? {
        // 4096 bytes make 228 fragments, within the 255 indices one header byte allows.
        if (transactionId !in 0..254 || payload.isEmpty() || payload.size > 4096) return null
        val parts = payload.asList().chunked(18).toMutableList()
        // An exact multiple of the chunk size needs an empty trailing fragment to mark the end
        if (payload.size % 18 == 0) parts.add(emptyList())
        if (parts.size > 255) return null
        // Each fragment carries the transaction and a 1-based index; 40 bytes split into 18, 18
        // and 4.
        return parts.mapIndexed { index, part ->
            byteArrayOf(transactionId.toByte(), (index + 1).toByte()) + part.toByteArray()
        }
    }
}
