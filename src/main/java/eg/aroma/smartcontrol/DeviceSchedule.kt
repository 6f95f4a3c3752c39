/*
 * Plain data record for one schedule slot: weekday mask, minute range, and optional work, pause
 * and grade values.
 */
package eg.aroma.smartcontrol

data class DeviceSchedule(
    val slot: Int,
    val enabled: Boolean,
    val weekdayMask: Int,
    val startMinutes: Int,
    val endMinutes: Int,
    val workSeconds: Int? = null,
    val pauseSeconds: Int? = null,
    val grade: Int? = null
)
