package eg.aroma.smartcontrol

object ScheduleDayRules {
    /** Returns the drafts with the given day unset in every one of them. */
    fun clearDay(drafts: List<Schedule>, mondayZeroDay: Int): List<Schedule> {
        require(mondayZeroDay in 0..6)
        // Unaffected drafts are returned as is; changed ones get a copied array, so the input
        // arrays are never modified.
        return drafts.map { draft ->
            if (!draft.days[mondayZeroDay]) draft
            else draft.copy(days = draft.days.copyOf().also { it[mondayZeroDay] = false })
        }
    }
}
