/*
 * Validates a schedule task and returns the first failing check, in the order days, time, grade,
 * then gear ranges. It returns null when the task is valid.
 */
package eg.aroma.smartcontrol

object GwScheduleRules {
    enum class Error { DAYS, TIME, GRADE, CUSTOM_GEAR, WORK_RANGE, PAUSE_RANGE }

    fun validate(task: GwFamilyAdapter.Task, gear: GwFamilyAdapter.SharedGear?, gradeCount: Int): Error? {
        if (task.weekdayMask !in 1..127) return Error.DAYS
        // End may be 1440, one past start's upper limit, but equal start and end are rejected.
        if (task.startMinutes !in 0..1439 || task.endMinutes !in 0..1440 || task.startMinutes == task.endMinutes) return Error.TIME
        if (task.power !in 0..gradeCount) return Error.GRADE
        // Only power 0 depends on the shared gear; for example, power 2 with gradeCount 3 passes
        // here whatever the gear holds.
        if (task.power != 0) return null
        val value = gear ?: return Error.CUSTOM_GEAR
        if (value.minRunSeconds !in 0..65535 || value.minRunSeconds > value.maxRunSeconds || value.maxRunSeconds !in 0..65535 || value.runSeconds !in value.minRunSeconds..value.maxRunSeconds) return Error.WORK_RANGE
        if (value.minPauseSeconds !in 0..65535 || value.minPauseSeconds > value.maxPauseSeconds || value.maxPauseSeconds !in 0..65535 || value.pauseSeconds !in value.minPauseSeconds..value.maxPauseSeconds) return Error.PAUSE_RANGE
        return null
    }
}
