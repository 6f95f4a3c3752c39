/*
 * Estimates days of oil left as remaining ml divided by daily use (ml per hour × active hours), or
 * null when any input is non-finite or out of range.
 */
package eg.aroma.smartcontrol

object OilEstimate {
    fun remainingDays(remainingMl: Double, consumptionMlPerHour: Double, activeHoursPerDay: Double): Double? {
        if (!remainingMl.isFinite() || !consumptionMlPerHour.isFinite() || !activeHoursPerDay.isFinite() ||
            remainingMl < 0.0 || consumptionMlPerHour <= 0.0 || activeHoursPerDay <= 0.0 || activeHoursPerDay > 24.0
        ) return null
        return remainingMl / (consumptionMlPerHour * activeHoursPerDay)
    }
}
