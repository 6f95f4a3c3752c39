/*
 * Holds an AK acknowledgement's opcode; aroma and slot default to null.
 */
package eg.aroma.smartcontrol

data class AkCommandAck(
    val opcode: Int,
    val aroma: Int? = null,
    val slot: Int? = null
)
