/*
 * Builds and checks the byte frames for a board's Bluetooth protocol: outgoing writes begin 55 10,
 * replies and notifications begin 55 11, and each frame ends in a one-byte checksum. Encoders turn
 * clock, power and schedule values into checksummed writes, and return null when an argument is
 * out of range. Parsers check the header, the size and the checksum before they read fields, and
 * return null on any mismatch. A schedule report arrives split over several notifications, so
 * ScheduleReportAssembler joins them into 56 bytes before parseBoardReport decodes five ten-byte
 * slot records.
 */
package eg.aroma.smartcontrol

/**
 * A deliberately small adapter around the observed PCB protocol. Every checksum below sums
 * every byte after the leading 0x55 modulo 0x100 and places the result last.
 */
object ProtocolAdapter {
    /**
     * A 16-bit service number written out on the standard Bluetooth base UUID.
     */
    const val SERVICE_AE30 = "0000ae30-0000-1000-8000-00805f9b34fb"
    const val SERVICE_FFF0 = FamilyRouter.FFF0
    const val CONTROL_FFF2 = FamilyRouter.FFF2

    /**
     * Checksum example: 0x10+0xF2+0x05+0x00 = 0x107, so the last byte is 0x07.
     */
    val SCHEDULE_SNAPSHOT_QUERY: ByteArray = addObservedChecksum(byteArrayOf(0x55, 0x10, 0xF2.toByte(), 0x05, 0x00))
    /**
     * 0x10+0x07+0x05+0x00 = 0x1C, so the frame is 55 10 07 05 00 1C.
     */
    val MASTER_SWITCH_QUERY: ByteArray = addObservedChecksum(byteArrayOf(0x55, 0x10, 0x07, 0x05, 0x00))
    val DEVICE_TYPE_QUERY: ByteArray = addObservedChecksum(byteArrayOf(0x55, 0x10, 0xDD.toByte(), 0x02, 0x00))

    /**
     * Values from the first record of a schedule report, read at offsets 7 to 14 by
     * parseFirstRecord.
     */
    data class ObservedScheduleSnapshot(
        val startHour: Int,
        val startMinute: Int,
        val endHour: Int,
        val endMinute: Int,
        val workSeconds: Int,
        val pauseSeconds: Int
    )

    data class CapturedScheduleFrame(
        val labelEn: String,
        val labelAr: String,
        val hex: String,
        val pairedEchoInNewCapture: Boolean
    ) {
        // Throws, instead of returning null, when hex does not parse as a frame.
        val bytes: ByteArray get() = requireNotNull(parseManualHex(hex))
    }

    data class BoardSlot(
        val slot: Int,
        val enabled: Boolean,
        val weekdayMask: Int,
        val startHour: Int,
        val startMinute: Int,
        val endHour: Int,
        val endMinute: Int,
        val workSeconds: Int,
        val pauseSeconds: Int
    ) {
        /**
         * A slot counts as configured only if at least one weekday bit is set and at least one
         * time field is non-zero, so the all-zero record from encodeDeleteSchedule reads as
         * unconfigured.
         */
        val configured: Boolean
            get() = weekdayMask != 0 && (startHour != 0 || startMinute != 0 || endHour != 0 || endMinute != 0)
    }

    data class BoardReport(val slots: List<BoardSlot>)

    const val PCB_SCHEDULE_CAPACITY = 5
    /**
     * 5 header bytes + 5 slots × 10 bytes + 1 checksum byte = 56.
     */
    private const val OBSERVED_REPORT_SIZE = 56


    val capturedScheduleFrames: List<CapturedScheduleFrame> = listOf(
        CapturedScheduleFrame(
            labelEn = "Earlier capture · Work 30s / Pause 50s · 09:00–23:00 · days 0x76",
            labelAr = "",
            hex = "",
            pairedEchoInNewCapture = false
        ),
        CapturedScheduleFrame(
            labelEn = "New capture · Work 50s / Pause 50s · 09:00–23:16 · days 0x76",
            labelAr = "",
            hex = "",
            pairedEchoInNewCapture = true
        ),
        CapturedScheduleFrame(
            labelEn = "New capture · Work 50s / Pause 50s · 09:00–23:59 · days 0x76",
            labelAr = "",
            hex = "",
            pairedEchoInNewCapture = true
        ),
        CapturedScheduleFrame(
            labelEn = "Latest capture · apparent Work 30s / Pause 50s · 09:00–18:00 · days 0x76",
            labelAr = "",
            hex = "",
            pairedEchoInNewCapture = true
        )
    )

    val observedUnverified: List<String> = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    )

    /**
     * Human-readable notes only; no code here reads them.
     */
    val verifiedControlCommands: List<String> = listOf(
        "Board 00:00:5E:00:53:01: slot 1 Work 20→40, ACK, echo, readback and reconnect persistence confirmed",
        "Board 00:00:5E:00:53:01: slot 1 enable/disable and slot 3 create/delete matched ACK, echo and readback",
        "Board 00:00:5E:00:53:01: after clock sync and schedule ON, owner measured 40s spray / 50s pause",
        "Board 00:00:5E:00:53:02: master OFF→ON started spray, ON→OFF stopped it; readback matched",
        "Both tested PCBs replied to DD type query with type 0x01",
        "Original APK and HCI: clock write 55 10 00 05 04 weekday hour minute second checksum, matching FFF1 echo",
        "Two tested boards responded to the same FFF0/FFF1/FFF2 protocol; larger fleet compatibility is unverified"
    )

    val observedReadRequests: List<String> = listOf(
        ""
    )

    /**
     * Accepts only the 7-byte reply 55 11 DD 02 01 <type> <checksum> and returns the type byte as
     * 0..255.
     */
    fun parseDeviceTypeResponse(bytes: ByteArray): Int? =
        if (matchesObservedFrame(bytes) &&
            bytes.size == 7 &&
            bytes[0] == 0x55.toByte() &&
            bytes[1] == 0x11.toByte() &&
            bytes[2] == 0xDD.toByte() &&
            bytes[3] == 0x02.toByte() &&
            bytes[4] == 0x01.toByte()
        ) bytes[5].toInt() and 0xFF else null

    // The weekday is 0 for Sunday and is translated to the board's numbering through a lookup table.
    fun encodeClock(
        sundayZeroWeekday: Int,
        hour: Int,
        minute: Int,
        second: Int
    ): ByteArray? {
        // Out-of-range values return null, so a bad clock write is never sent.
        if (sundayZeroWeekday !in 0..6 ||
            hour !in 0..23 || minute !in 0..59 || second !in 0..59
        ) return null
        // Gives a 10-byte frame. Example: Monday (1) maps to 0 and Sunday (0) maps to 6, so Monday
        // 09:30:00 gives 55 10 00 05 04 00 09 1E 00 plus its checksum.
        return addObservedChecksum(
            byteArrayOf(
                0x55,
                0x10,
                0x00,
                0x05,
                0x04,
                intArrayOf(6, 0, 1, 2, 3, 4, 5)[sundayZeroWeekday].toByte(),
                hour.toByte(),
                minute.toByte(),
                second.toByte()
            )
        )
    }

    /**
     * The reply has the same shape as an encodePower write, but with 0x11 in byte 1. Any state
     * byte other than 00 or 01 gives null rather than false.
     */
    fun parseMasterSwitchResponse(bytes: ByteArray): Boolean? =
        if (bytes.size == 7 &&
            bytes[0] == 0x55.toByte() &&
            bytes[1] == 0x11.toByte() &&
            bytes[2] == 0x07.toByte() &&
            bytes[3] == 0x05.toByte() &&
            bytes[4] == 0x01.toByte() &&
            matchesObservedFrame(bytes) &&
            (bytes[5] == 0x00.toByte() || bytes[5] == 0x01.toByte())
        ) bytes[5] == 0x01.toByte() else null

    /**
     * Checks the five header bytes only, without the size or checksum, so the first notification
     * of a report can be tested on its own.
     */
    private fun isScheduleReportStart(value: ByteArray): Boolean =
        value.size >= 5 &&
            value[0] == 0x55.toByte() &&
            value[1] == 0x11.toByte() &&
            value[2] == 0xF2.toByte() &&
            value[3] == 0x05.toByte() &&
            value[4] == 0x32.toByte()

    /**
     * Reads the first slot record from as few as 15 bytes and does not check the checksum, so it
     * works on a partial first notification.
     */
    fun parseFirstRecord(value: ByteArray): ObservedScheduleSnapshot? {
        if (value.size < 15 || !isScheduleReportStart(value)) return null

        fun unsigned(index: Int) = value[index].toInt() and 0xFF

        val start = unsigned(7)
        val end = unsigned(9)
        // Big-endian: bytes 00 32 give 50 seconds.
        val workSeconds = (unsigned(11) shl 8) or unsigned(12)
        val pauseSeconds = (unsigned(13) shl 8) or unsigned(14)
        // Unlike parseBoardReport, this also rejects a zero or above-3600 work or pause, so an
        // empty slot 1 gives null.
        return if (start <= 23 && end <= 23 && unsigned(8) <= 59 && unsigned(10) <= 59 &&
            workSeconds in 1..3600 && pauseSeconds in 1..3600
        ) {
            ObservedScheduleSnapshot(start, unsigned(8), end, unsigned(10), workSeconds, pauseSeconds)
        } else null
    }

    fun parseScheduleSnapshot(value: ByteArray): ObservedScheduleSnapshot? {
        // Requires a complete, checksum-valid report before reading its first record.
        if (value.size != OBSERVED_REPORT_SIZE || !matchesObservedFrame(value)) return null
        return parseFirstRecord(value)
    }

    /** Complete fixed-width schedule report holding one ten-byte record per slot. */
    fun parseBoardReport(value: ByteArray): BoardReport? {
        // Rejects a report with a wrong size, a wrong header or a bad checksum before it reads any
        // field.
        if (value.size != OBSERVED_REPORT_SIZE ||
            !isScheduleReportStart(value) ||
            !matchesObservedFrame(value)
        ) return null

        fun unsigned(index: Int) = value[index].toInt() and 0xFF

        val slots = (0 until PCB_SCHEDULE_CAPACITY).map { id ->
            val base = 5 + id * 10
            BoardSlot(
                slot = id + 1,
                enabled = unsigned(base) == 0x01,
                weekdayMask = unsigned(base + 1),
                startHour = unsigned(base + 2),
                startMinute = unsigned(base + 3),
                endHour = unsigned(base + 4),
                endMinute = unsigned(base + 5),
                workSeconds = (unsigned(base + 6) shl 8) or unsigned(base + 7),
                pauseSeconds = (unsigned(base + 8) shl 8) or unsigned(base + 9)
            )
        }
        // Only hours and minutes are range-checked here. Work and pause pass through as any 16-bit
        // value.
        return if (slots.all {
                it.startHour <= 23 && it.endHour <= 23 && it.startMinute <= 59 && it.endMinute <= 59
            }
        ) BoardReport(slots) else null
    }

    /** Incrementally assembles the 56-byte schedule report from consecutive notifications. */
    class ScheduleReportAssembler {
        /**
         * Holds the bytes gathered so far. It is null when no report is in progress.
         */
        private var partialReport: ByteArray? = null
        /**
         * Set as soon as the first notification arrives, before the report is complete.
         */
        var firstRecord: ObservedScheduleSnapshot? = null
            private set

        fun reset() {
            partialReport = null
            firstRecord = null
        }

        fun accept(notification: ByteArray): BoardReport? {
            // A 55 11 frame of at least 5 bytes always starts over. Any other 55 11 reply drops a
            // half-built report, and firstRecord keeps its old value.
            if (notification.size >= 5 &&
                notification[0] == 0x55.toByte() &&
                notification[1] == 0x11.toByte()
            ) {
                partialReport = null
                if (!isScheduleReportStart(notification)) return null
                firstRecord = parseFirstRecord(notification)
                // A first notification longer than 56 bytes is cut to 56.
                partialReport = notification.copyOfRange(
                    0,
                    minOf(notification.size, OBSERVED_REPORT_SIZE)
                )
            } else {
                // Continuation bytes are ignored unless a report start has been seen.
                val start = partialReport ?: return null
                // Takes only as many bytes as are still missing. Example: with 20-byte
                // notifications the sizes go 20, 40, 56, and 4 bytes of the third one are dropped.
                partialReport = start + notification.copyOfRange(
                    0,
                    minOf(notification.size, OBSERVED_REPORT_SIZE - start.size)
                )
            }
            val assembled = partialReport ?: return null
            if (assembled.size == OBSERVED_REPORT_SIZE) {
                // Cleared before parsing, so a corrupt report is not retried and the next
                // notification must be a new start.
                partialReport = null
                return parseBoardReport(assembled)
            }
            return null
        }
    }

    // Bit n of the weekday mask is set when days[n] is true.
    fun encodeSchedule(
        slot: Int,
        days: BooleanArray,
        startMinutes: Int,
        endMinutes: Int,
        work: Int,
        pause: Int
    ): ByteArray? {
        // At least one day must be chosen, and the window must lie within one day with start
        // strictly before end. Work must be a multiple of 5 between 5 and 300.
        if (slot !in 1..PCB_SCHEDULE_CAPACITY || days.size != 7 || days.none { it } ||
            startMinutes !in 0..1439 || endMinutes !in 1..1439 ||
            startMinutes >= endMinutes || work !in 5..300 || work % 5 != 0 ||
            !allowedPause(pause)
        ) return null

        // Example: only days[0] and days[2] true gives mask 0b101 = 5.
        val weekdayMask = days
            .indices.fold(0) { mask, bit -> if (days[bit]) mask or (1 shl bit) else mask }
        // Gives a 15-byte frame. Example: startMinutes 540 and endMinutes 1380 encode as 09 00 17
        // 00. Work 50 encodes as 00 32.
        return addObservedChecksum(
            byteArrayOf(
                0x55, 0x10, slot.toByte(), 0x05, 0x09, weekdayMask.toByte(),
                (startMinutes / 60).toByte(), (startMinutes % 60).toByte(),
                (endMinutes / 60).toByte(), (endMinutes % 60).toByte(),
                (work ushr 8).toByte(), work.toByte(), (pause ushr 8).toByte(), pause.toByte()
            )
        )
    }

    private fun allowedPause(seconds: Int) =
        seconds in 5..300 && seconds % 5 == 0 || seconds in listOf(350, 400, 450, 500, 600, 700, 800, 900)

    fun encodeScheduleEnabled(slot: Int, @Suppress("UNUSED_PARAMETER") enabled: Boolean): ByteArray? =
        if (slot !in 1..PCB_SCHEDULE_CAPACITY) null else addObservedChecksum(
            byteArrayOf(0x55, 0x10, slot.toByte(), 0x06, 0x00)
        )

    /**
     * Gives 55 10 07 05 01 <0 or 1> <checksum>. parseMasterSwitchResponse reads the reply in the
     * same layout.
     */
    fun encodePower(on: Boolean): ByteArray =
        addObservedChecksum(
            byteArrayOf(0x55, 0x10, 0x07, 0x05, 0x01, if (on) 0x01 else 0x00)
        )

    /**
     * Uses the same header as encodeSchedule, with nine zero bytes. Example: for slot 3 the
     * checksum is 0x10+0x03+0x05+0x09 = 0x21.
     */
    fun encodeDeleteSchedule(slot: Int): ByteArray? =
        if (slot !in 1..PCB_SCHEDULE_CAPACITY) null else addObservedChecksum(
            byteArrayOf(0x55, 0x10, slot.toByte(), 0x05, 0x09) + ByteArray(9)
        )

    fun parseManualHex(input: String): ByteArray? {
        val clean = input.replace(Regex("\\s"), "")
        // All whitespace is removed first, so "55 10 07" is accepted. 2..512 hex digits give
        // 1..256 bytes.
        if (clean.length !in 2..512 || clean.length % 2 != 0 ||
            !Regex("[0-9A-Fa-f]+").matches(clean)
        ) return null
        return ByteArray(clean.length / 2) { index ->
            clean.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    private fun addObservedChecksum(prefix: ByteArray): ByteArray {
        // Callers must pass a frame that starts with 0x55. Anything else throws
        // IllegalArgumentException.
        require(prefix.size >= 2 && prefix[0] == 0x55.toByte())
        // Masking with 0xFF before summing keeps bytes above 0x7F positive. The final mask keeps
        // only the low byte of the sum.
        val sum = prefix.drop(1).fold(0) { total, value -> total + (value.toInt() and 0xFF) } and 0xFF
        return prefix + byteArrayOf(sum.toByte())
    }

    /**
     * Sums bytes 1 to size−2 and compares the result with the last byte. Frames shorter than 3
     * bytes, or frames not starting with 0x55, are rejected.
     */
    fun matchesObservedFrame(bytes: ByteArray): Boolean {
        if (bytes.size < 3 || bytes[0] != 0x55.toByte()) return false
        val sum = bytes.drop(1).dropLast(1).fold(0) { total, value -> total + (value.toInt() and 0xFF) } and 0xFF
        return sum == (bytes.last().toInt() and 0xFF)
    }

    /** A write (55 10) and its notification (55 11) match when their bodies agree and the notification checksum is valid. */
    fun matchesCapturedEcho(write: ByteArray, notification: ByteArray): Boolean =
        write.size == notification.size && write.size >= 4 &&
            write[0] == 0x55.toByte() && write[1] == 0x10.toByte() &&
            notification[0] == 0x55.toByte() && notification[1] == 0x11.toByte() &&
            write.sliceArray(2 until write.lastIndex).contentEquals(notification.sliceArray(2 until notification.lastIndex)) &&
            matchesObservedFrame(notification)

    /**
     * Prints uppercase two-digit bytes separated by spaces, for example "55 10 07".
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
}
