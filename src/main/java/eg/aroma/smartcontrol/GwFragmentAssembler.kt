/*
 * Rebuilds one payload from fragments whose first byte is a transaction id and second a 1-based
 * index. State carries across accept calls until a fragment shorter than 20 bytes completes the
 * body. Any bad size, skipped index, changed id or overflow past 4096 bytes drops everything.
 */
package eg.aroma.smartcontrol

class GwFragmentAssembler {
    private var transaction: Int? = null
    private var nextIndex = 1
    private val body = ArrayList<Byte>()

    fun reset() {
        transaction = null
        nextIndex = 1
        body.clear()
    }

    fun accept(fragment: ByteArray): ByteArray? {
        if (fragment.size !in 2..20) {
            reset()
            return null
        }
        val current = fragment[0].toInt() and 0xFF
        val index = fragment[1].toInt() and 0xFF
        // Index 1 always starts a fresh body and drops any partial one.
        if (index == 1) reset()
        if (index != nextIndex || transaction != null && transaction != current || body.size + fragment.size - 2 > 4096) {
            reset()
            return null
        }
        transaction = current
        nextIndex++
        for (i in 2 until fragment.size) body.add(fragment[i])
        // A full-size fragment means more fragments follow
        if (fragment.size == 20) return null
        return body.toByteArray().also { reset() }
    }
}
