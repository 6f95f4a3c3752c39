/*
 * Describes one GATT characteristic and the operations it allows, where writeRequest follows
 * writable unless set.
 */
package eg.aroma.smartcontrol

data class GattEndpoint(
    val service: String,
    val characteristic: String,
    val readable: Boolean,
    val writable: Boolean,
    val notifiable: Boolean,
    val writeRequest: Boolean = writable
)
