/*
 * Holds one timed schedule and converts it to and from a JSON object. toJson writes every field
 * under short keys and leaves out pcbSlot when it is null. fromJson fills most missing keys with
 * the constructor defaults and clamps numbers to fixed ranges, so a round trip keeps in-range
 * values unchanged.
 */
package eg.aroma.smartcontrol

import org.json.JSONArray
import org.json.JSONObject

data class Schedule(
    val id: Long = System.currentTimeMillis(),
    var title: String = "Setting",
    var enabled: Boolean = false,
    // Monday-first day flags.
    var days: BooleanArray = BooleanArray(7),
    var startMinutes: Int = 9 * 60,
    var endMinutes: Int = 18 * 60,
    var workSeconds: Int = 30,
    var pauseSeconds: Int = 50,
    var allDay: Boolean = false,
    // Omitted from JSON when null.
    var pcbSlot: Int? = null,
    var grade: Int = 1,
    var customMode: Boolean = false
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("title", title); put("enabled", enabled)
        put("days", JSONArray().apply { days.forEach { put(it) } })
        put("start", startMinutes); put("end", endMinutes)
        put("work", workSeconds); put("pause", pauseSeconds); put("allDay", allDay)
        pcbSlot?.let { put("pcbSlot", it) }
        put("grade", grade); put("customMode", customMode)
    }

    companion object {
        fun fromJson(j: JSONObject): Schedule {
            // A missing days array turns all seven days on, unlike the constructor default of
            // none; a shorter array leaves the remaining days off.
            val daysArr = j.optJSONArray("days")
            // start is clamped to 0..1439 while end may reach 1440; work and pause are clamped to
            // 1..3600 seconds; a pcbSlot outside 1..255 becomes null.
            return Schedule(
                id = j.optLong("id", System.currentTimeMillis()),
                title = j.optString("title", "Setting"),
                enabled = j.optBoolean("enabled", false),
                days = BooleanArray(7) { index ->
                    if (daysArr != null) daysArr.optBoolean(index, false) else true
                },
                startMinutes = j.optInt("start", 9 * 60).coerceIn(0, 24 * 60 - 1),
                endMinutes = j.optInt("end", 18 * 60).coerceIn(0, 24 * 60),
                workSeconds = j.optInt("work", 30).coerceIn(1, 3_600),
                pauseSeconds = j.optInt("pause", 50).coerceIn(1, 3_600),
                allDay = j.optBoolean("allDay", false),
                pcbSlot = if (j.has("pcbSlot")) j.optInt("pcbSlot").takeIf { it in 1..255 } else null,
                grade = j.optInt("grade", 1).coerceIn(0, 255),
                customMode = j.optBoolean("customMode", false)
            )
        }
    }
}
