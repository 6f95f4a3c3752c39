/*
 * Maps the BEST_CORE family onto the shared adapter contract, writing to FFF2 and listening on
 * FFF1. Each parsed board report becomes a readback with minute-of-day schedules and every
 * capability enabled; notifications that parse to null give no readback.
 */
package eg.aroma.smartcontrol

class BestCoreFamilyAdapter : FamilyProtocolAdapter {
    override val family = BleFamily.BEST_CORE
    override val writeUuid = FamilyRouter.FFF2
    override val notifyUuid = FamilyRouter.FFF1
    override val hardwareWriteEnabled = true

    override fun parseNotification(bytes: ByteArray): DeviceReadback? =
        ProtocolAdapter.parseBoardReport(bytes)?.let { report ->
            DeviceReadback(
                family = family,
                firmware = null,
                schedules = report.slots.map { it.toDeviceSchedule() },
                capabilities = DeviceCapabilities(
                    canReadBoard = true, canWriteBoard = true, canReadSchedule = true,
                    canWriteSchedule = true, canPreview = true, maxSlots = ProtocolAdapter.PCB_SCHEDULE_CAPACITY
                )
            )
        }
}

/**
 * Packs hour and minute into minutes since midnight, so 7:30 becomes 450; the arguments are
 * positional and must follow DeviceSchedule's order.
 */
private fun ProtocolAdapter.BoardSlot.toDeviceSchedule() =
    DeviceSchedule(
        slot, enabled, weekdayMask,
        startHour * 60 + startMinute, endHour * 60 + endMinute,
        workSeconds, pauseSeconds
    )
