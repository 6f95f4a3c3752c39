/*
 * Estimates weekly oil use and the days until a refill, from a diffuser calibration and a set of
 * custom-mode schedules. estimate checks its inputs and turns each enabled schedule into windows
 * measured in minutes from Monday 00:00. It then sweeps the sorted window boundaries, summing
 * active minutes and duty-weighted spray seconds. Those seconds times the calibrated spray rate
 * give millilitres per week, and the calendar-day and operating-day figures follow from that. Bad
 * input or overlapping windows with different duties give null instead of an Estimate.
 */
package eg.aroma.smartcontrol

internal object AkOilPlanning {
    data class Calibration(val workSeconds: Int, val pauseSeconds: Int,
                           val measuredMlPerHour: Double)
    data class Estimate(val operatingHoursPerWeek: Double,
                        val operatingDaysPerWeek: Int,
                        val spraySecondsPerWeek: Double,
                        val mlPerWeek: Double,
                        val mlPerCalendarDay: Double,
                        val oilPercent: Double,
                        val calendarDaysRemaining: Double,
                        val operatingDaysRemaining: Double,
                        val refillAfterCalendarDays: Long)

    fun estimate(schedules: Collection<AkFamilyAdapter.AkSchedule>,
                 calibration: Calibration,
                 capacityMl: Double,
                 remainingMl: Double): Estimate? {
        /**
         * Returns null for any non-positive calibration value, any non-finite amount, or a
         * remainingMl outside 0..capacityMl.
         */
        if (calibration.workSeconds <= 0 || calibration.pauseSeconds <= 0 ||
            !calibration.measuredMlPerHour.isFinite() ||
            calibration.measuredMlPerHour <= 0.0 ||
            !capacityMl.isFinite() || capacityMl <= 0.0 ||
            !remainingMl.isFinite() || remainingMl < 0.0 ||
            remainingMl > capacityMl) return null
        val enabled = schedules.filter {
            it.enabled && it.visible && it.weekdayMask != 0
        }
        if (enabled.isEmpty()) return null
        /**
         * One unusable schedule among the enabled ones, including one not in custom mode, voids
         * the whole estimate; it is not skipped.
         */
        for (schedule in enabled) {
            val work = schedule.customWork
            val pause = schedule.customPause
            if (schedule.customMode != true || work == null || pause == null ||
                work <= 0 || pause <= 0 ||
                schedule.startMinutes !in 0..1439 ||
                schedule.endMinutes !in 0..1439 ||
                schedule.startMinutes == schedule.endMinutes ||
                schedule.weekdayMask !in 0..127) return null
        }
        /**
         * Example: work 10 and pause 50 give a duty of 1/6, so 5 ml measured per hour means 30 ml
         * per hour of pure spraying.
         */
        val duty = calibration.workSeconds.toDouble() /
            (calibration.workSeconds + calibration.pauseSeconds)
        // Oil used per hour of pure spraying, derived from the calibrated duty cycle.
        val sprayMlPerHour = calibration.measuredMlPerHour / duty
        data class Window(val start: Int, val end: Int, val duty: Double)
        val windows = mutableListOf<Window>()
        for (schedule in enabled) {
            val work = schedule.customWork!!
            val pause = schedule.customPause!!
            val scheduleDuty = work.toDouble() / (work + pause)
            for (weekday in 0..6) {
                // weekday counts from Monday, so Monday tests device bit 1 and Sunday (6) wraps to
                // bit 0.
                if (schedule.weekdayMask and (1 shl ((weekday + 1) % 7)) == 0) continue
                val start = weekday * 1440 + schedule.startMinutes
                val crosses = schedule.endMinutes < schedule.startMinutes
                // A window that ends before it starts runs past midnight. If it spills past the
                // end of the week (10080), it is split and the tail is placed at the start of the
                // week.
                val end = weekday * 1440 + schedule.endMinutes +
                    if (crosses) 1440 else 0
                if (end <= 10080) {
                    windows += Window(start, end, scheduleDuty)
                } else {
                    windows += Window(start, 10080, scheduleDuty)
                    windows += Window(0, end - 10080, scheduleDuty)
                }
            }
        }
        val breakpoints = (windows.flatMap { listOf(it.start, it.end) } +
            listOf(0, 10080)).distinct().sorted()
        val activeDays = linkedSetOf<Int>()
        var activeMinutes = 0.0
        var effectiveSeconds = 0.0
        for (index in 0 until breakpoints.lastIndex) {
            val start = breakpoints[index]
            val end = breakpoints[index + 1]
            if (start == end) continue
            // Overlapping windows with equal duty are counted once, but unequal duties make the
            // estimate null.
            val active = windows.filter { it.start <= start && it.end >= end }
            val duties = active.map { it.duty }.distinct()
            if (duties.size > 1) return null
            if (duties.isEmpty()) continue
            activeMinutes += (end - start).toDouble()
            effectiveSeconds += (end - start).toDouble() * 60.0 * duties.single()
            // Every day a segment touches is counted, so a segment from 1380 to 1500 adds days 0
            // and 1.
            for (day in start / 1440..(end - 1) / 1440) activeDays += day
        }
        if (activeMinutes <= 0.0 || activeDays.isEmpty()) {
            return null
        }
        /**
         * Example: 120 active minutes at duty 1/3 give 2400 s, and 2400/3600 × 30 ml/h = 20 ml per
         * week, about 2.86 ml per calendar day.
         */
        val mlPerWeek = effectiveSeconds / 3600.0 * sprayMlPerHour
        if (!mlPerWeek.isFinite() || mlPerWeek <= 0.0) return null
        val mlPerCalendarDay = mlPerWeek / 7.0
        val calendarDays = remainingMl / mlPerCalendarDay
        /**
         * With 100 ml left that gives 35 calendar days; if those 20 ml fall on one active day, the
         * operating days are 100/20 = 5.
         */
        val operatingDays = remainingMl /
            (mlPerWeek / activeDays.size.toDouble())
        return Estimate(activeMinutes / 60.0, activeDays.size,
            effectiveSeconds, mlPerWeek, mlPerCalendarDay,
            remainingMl / capacityMl * 100.0, calendarDays, operatingDays,
            kotlin.math.ceil(calendarDays).toLong())
    }
}
