package eg.aroma.smartcontrol

/**
 * What a family readback says the board can do. Every field defaults to false or null, so each
 * adapter fills only what its notification proves.
 */
data class DeviceCapabilities(
    val canReadBoard: Boolean = false,
    val canWriteBoard: Boolean = false,
    val canReadSchedule: Boolean = false,
    val canWriteSchedule: Boolean = false,
    val canPreview: Boolean = false,
    val maxSlots: Int? = null,
    val independentWorkPause: Boolean = false,
    val hasAroma: Boolean = false,
    val hasLock: Boolean = false,
    val hasTimerDelay: Boolean = false,
    val hasPresets: Boolean = false,
    val hasGrade: Boolean = false,
    val hasPower: Boolean = false,
    val scheduleCount: Int? = null,
    val gradeCyclesMax: Int? = null,
    val customRangeMin: Int? = null,
    val customRangeMax: Int? = null,
    val recordRangeMin: Int? = null,
    val recordRangeMax: Int? = null,
    val power: Boolean = false,
    val firmwareTask: Boolean = false,
    val node23ConstraintSet: Boolean = false,
    val node23TimingAllowed: Boolean = false,
    val plantNodePresent: Boolean = false,
    val brandNodePresent: Boolean = false,
    val hasValidatedAtomicWrite: Boolean = false,
    val plantSegmentLimit: Int? = null,
    // The number of grade timings a GW board reports.
    val gradeCount: Int? = null,
    val minRunSeconds: Int? = null,
    val maxRunSeconds: Int? = null,
    val minRestSeconds: Int? = null,
    val maxRestSeconds: Int? = null,
    val firmwareMaxGear: Int? = null,
)
