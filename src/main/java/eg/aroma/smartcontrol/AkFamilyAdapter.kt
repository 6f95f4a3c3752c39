/*
 * Encodes outgoing command frames for AK-family devices and decodes their notifications into
 * DeviceReadback values. Most encoders check every field first and return null rather than a
 * partial frame. The layout depends on Revision: V2 uses command bytes 0x03, 0x83 and 0x84, while
 * V3 builds 0x2a-headed frames. The revision is learned from the 0x8f login reply that
 * parseNotification decodes, so the login frame is sent before any revision-specific frame. Only
 * some notifications are answered through encodeReadbackAck, and the adapter keeps no mutable
 * state between calls.
 */
package eg.aroma.smartcontrol

import java.util.Calendar

/**
 * Byte-template codec for the AK family.
 *
 * The protocol revision (2.0 or 3.0) is selected by the response to the login frame.
 */
class AkFamilyAdapter : FamilyProtocolAdapter {
    override val family = BleFamily.AK
    /**
     * Writes and notifications both use the FFF6 characteristic constant.
     */
    override val writeUuid = FamilyRouter.FFF6
    override val notifyUuid = FamilyRouter.FFF6
    override val hardwareWriteEnabled = false

    /**
     * Chooses the frame layout in encodeClock, encodeScheduleRead, encodeCustomLimitsRead and
     * encodeSchedule.
     */
    enum class Revision { V2, V3 }
    /**
     * Each flag is one bit of the state byte: lock 0x20, lamp 0x10, demo 0x04, fan 0x02, on 0x01.
     * encodePower also always sets 0x08, and the 0x4d decoder ignores that bit.
     */
    data class PowerFlags(val lock: Boolean, val lamp: Boolean, val demo: Boolean, val fan: Boolean, val on: Boolean)
    /**
     * Times are minutes since midnight (0..1439), slot is 1..5, and customWork and customPause
     * must be both null or both set. aroma, visible, fan, totalFan and totalFog are written only
     * in the V3 layout.
     */
    data class AkSchedule(
        val revision: Revision,
        val slot: Int,
        val aroma: Int = 1,
        val enabled: Boolean,
        val visible: Boolean = true,
        val fan: Boolean = false,
        val totalFan: Boolean = false,
        val totalFog: Boolean = true,
        val weekdayMask: Int,
        val startMinutes: Int,
        val endMinutes: Int,
        val grade: Int,
        val customWork: Int? = null,
        val customPause: Int? = null,
        val customMode: Boolean? = null,
    )

    /**
     * Only four printable ASCII characters are accepted, so each character encodes to one byte and
     * the frame is always 5 bytes. For example, "1234" gives 8F 31 32 33 34.
     */
    fun encodeLogin(password: String): ByteArray? =
        if (password.length == 4 && password.all { it.code in 32..126 }) byteArrayOf(0x8f.toByte()) + password.toByteArray() else null
    /**
     * Accepts only a 5-byte frame shaped like encodeLogin's output (0x8f plus four printable
     * bytes) and extends it with a fixed ASCII suffix. Any other input gives null.
     */
    fun encodeLoginContinuation(initial: ByteArray): ByteArray? =
        if (initial.size == 5 && initial[0].toInt() and 0xff == 0x8f && initial.drop(1).all { it.toInt() and 0xff in 32..126 }) initial + "".toByteArray(Charsets.US_ASCII) else null
    /**
     * Builds the reply to a received notification, keyed on its first byte. Empty input and
     * unlisted commands give null.
     */
    fun encodeReadbackAck(notification: ByteArray): ByteArray? {
        if (notification.isEmpty()) return null
        val command = notification[0].toInt() and 0xff
        return when {
            command == 0x4a && notification.size >= 6 -> {
                val aroma = notification[1].toInt() and 0xff
                val slot = notification[5].toInt() and 0xff
                // aroma is masked to 0..255, so this check only rejects 0. For 4A 03 .. .. .. 02
                // the reply is CA 03 02.
                if (aroma !in 1..255 || slot !in 1..5) null else byteArrayOf(0xca.toByte(), aroma.toByte(), slot.toByte())
            }
            // Each listed command is acknowledged by setting its high bit, so 0x46 is answered
            // with 0xC6.
            command in setOf(0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x4b, 0x4c, 0x4d, 0x4e, 0x50) ->
                byteArrayOf((command or 0x80).toByte())
            else -> null
        }
    }
    /**
     * V2 uses command 0x02 and V3 uses 0x21. DAY_OF_WEEK minus 1 gives Sunday 0 through Saturday
     * 6, the year is sent modulo 100, and Calendar's 0-based month becomes 1..12. Fields are read
     * in the calendar's own time zone.
     */
    fun encodeClock(calendar: Calendar, revision: Revision): ByteArray = byteArrayOf(
        if (revision == Revision.V2) 2 else 0x21,
        (calendar[Calendar.DAY_OF_WEEK] - 1).toByte(),
        (calendar[Calendar.YEAR] % 100).toByte(),
        (calendar[Calendar.MONTH] + 1).toByte(),
        calendar[Calendar.DATE].toByte(),
        calendar[Calendar.HOUR_OF_DAY].toByte(),
        calendar[Calendar.MINUTE].toByte(),
        calendar[Calendar.SECOND].toByte(),
    )
    /**
     * Only V2 has a per-slot read; its reply is decoded by the 0x83 branch of parseNotification.
     */
    fun encodeScheduleRead(revision: Revision, slot: Int): ByteArray? =
        if (revision == Revision.V2 && slot in 1..5) byteArrayOf(0x83.toByte(), slot.toByte()) else null
    /**
     * Only V2 supports this read; its reply is decoded by the 0x84 branch.
     */
    fun encodeCustomLimitsRead(revision: Revision): ByteArray? =
        if (revision == Revision.V2) byteArrayOf(0x84.toByte()) else null
    /**
     * The 0x08 bit is always set. With lamp and on set, the state byte is 0x10|0x08|0x01 = 0x19,
     * giving 2D 19. A 0xad notification acknowledges it.
     */
    fun encodePower(flags: PowerFlags): ByteArray {
        val state = (if (flags.lock) 0x20 else 0) or (if (flags.lamp) 0x10 else 0) or 0x08 or
            (if (flags.demo) 0x04 else 0) or (if (flags.fan) 0x02 else 0) or (if (flags.on) 0x01 else 0)
        return byteArrayOf(0x2d, state.toByte())
    }
    /**
     * A V3 frame laid out as 2A, aroma, 02, fan/fog bits, 00. Aroma 3 with fan only gives 2A 03 02
     * 02 00, and a 2-byte 0xaa notification acknowledges it.
     */
    fun encodeAromaFan(aroma: Int, fan: Boolean, fog: Boolean): ByteArray? =
        if (aroma !in 1..255) null else byteArrayOf(
            0x2a,
            aroma.toByte(),
            2,
            ((if (fan) 0x02 else 0) or (if (fog) 0x01 else 0)).toByte(),
            0,
        )
    /**
     * Returns null if slot, aroma, weekday mask, either time or grade is out of range. It also
     * returns null if only one custom time is set, if a custom time is outside 1..65535, or if
     * custom mode is requested without custom times.
     */
    fun encodeSchedule(s: AkSchedule): ByteArray? {
        if (s.slot !in 1..5 || s.aroma !in 1..255 || s.weekdayMask !in 0..0x7f ||
            s.startMinutes !in 0..1439 || s.endMinutes !in 0..1439 || s.grade !in 0..255 ||
            (s.customWork == null) != (s.customPause == null) ||
            (s.customWork != null && s.customWork !in 1..0xffff) ||
            (s.customPause != null && s.customPause !in 1..0xffff) ||
            (s.customMode == true && s.customWork == null)
        ) return null
        // A null mode follows whether custom times exist. An explicit false with times set still
        // appends the times, with the mode off.
        val customMode = s.customMode ?: (s.customWork != null)
        // Work/pause words are appended whenever custom times are set, independent of the mode flag.
        val hasCustomTimes = s.customWork != null
        // The V2 frame is 15 bytes, or 19 when custom words go at 15..18, and bytes 8..14 stay
        // zero. Byte 1 packs the slot in the low nibble with enabled as 0x10, which matches the
        // 0x83 decoder. Slot 2 enabled from 07:30 to 21:05 starts 03 12 07 1E 15 05.
        if (s.revision == Revision.V2) {
            return ByteArray(if (hasCustomTimes) 19 else 15).apply {
                this[0] = 3
                this[1] = (s.slot or if (s.enabled) 0x10 else 0).toByte()
                this[2] = (s.startMinutes / 60).toByte(); this[3] = (s.startMinutes % 60).toByte()
                this[4] = (s.endMinutes / 60).toByte(); this[5] = (s.endMinutes % 60).toByte()
                this[6] = s.weekdayMask.toByte()
                // In custom mode the grade byte is sent as 0 instead of s.grade.
                this[7] = (if (customMode) 0 else s.grade).toByte()
                if (hasCustomTimes) { put16(15, s.customWork!!); put16(17, s.customPause!!) }
            }
        }
        // The V3 frame is 14 bytes, or 18 with custom words at 14..17, and byte 4 stays zero. It
        // shares the 0x2a head with encodeAromaFan and uses the same offsets the 0x4a branch of
        // parseNotification reads.
        return ByteArray(if (hasCustomTimes) 18 else 14).apply {
            this[0] = 0x2a; this[1] = s.aroma.toByte(); this[2] = 2
            this[3] = ((if (s.totalFan) 0x02 else 0) or (if (s.totalFog) 0x01 else 0)).toByte()
            this[5] = s.slot.toByte()
            // Byte 6 holds the per-slot bits: visible 0x01, enabled 0x02, fan 0x04.
            this[6] = (
                (if (s.visible) 0x01 else 0) or
                    (if (s.enabled) 0x02 else 0) or
                    (if (s.fan) 0x04 else 0)
                ).toByte()
            this[7] = (s.startMinutes / 60).toByte(); this[8] = (s.startMinutes % 60).toByte()
            this[9] = (s.endMinutes / 60).toByte(); this[10] = (s.endMinutes % 60).toByte()
            this[11] = s.weekdayMask.toByte()
            // Unlike V2, the V3 frame keeps the grade in byte 13 even in custom mode; byte 12
            // alone carries the mode.
            this[12] = (if (customMode) 1 else 0).toByte()
            this[13] = s.grade.toByte()
            if (hasCustomTimes) { put16(14, s.customWork!!); put16(16, s.customPause!!) }
        }
    }
    /**
     * Writes big-endian, so 300 becomes 01 2C. Callers have already limited values to 0xffff, so
     * no bits are dropped.
     */
    private fun ByteArray.put16(index: Int, value: Int) {
        this[index] = (value ushr 8).toByte(); this[index + 1] = value.toByte()
    }

    /**
     * Dispatches on the first byte. It returns null for empty input, unknown commands, and frames
     * that fail their length or range checks. The login branch reports problems through detail
     * instead.
     */
    override fun parseNotification(bytes: ByteArray): DeviceReadback? {
        if (bytes.isEmpty()) return null
        // Reads an unsigned byte; an index past the end throws, which is why every branch checks
        // the length before reading.
        fun u(i: Int) = bytes[i].toInt() and 0xff
        fun ascii(i: Int, end: Int) = bytes.copyOfRange(i, end).toString(Charsets.US_ASCII).trim(*charArrayOf())
        return when (u(0)) {
            // Up to 11 bytes after 0x8f are decoded as text. Two characters mean version 2.0, with
            // the status being those two characters. Seven or more characters take the version
            // from characters 4..6 and the status from 7..8. For example, four characters followed
            // by "3.0AA" gives version 3.0 and status "AA".
            0x8f -> {
                if (bytes.size < 2) return DeviceReadback(family = family, detail = "AK 8F response truncated")
                val text = bytes.drop(1).take(11).toByteArray().toString(Charsets.UTF_8)
                val version = when {
                    text.length == 2 -> "2.0"
                    text.length >= 7 -> text.substring(4, 7).takeIf { it == "2.0" || it == "3.0" }
                    else -> null
                }
                // Membership in this set decides whether a readable status counts as accepted.
                val accepted = setOf("", "", "", "", "AA", "", "", "")
                val status = when (version) {
                    "2.0" -> text.take(2).takeIf { it.length == 2 }
                    "3.0" -> text.drop(7).take(2).takeIf { it.length == 2 }
                    else -> null
                }
                // Null means the version or status could not be read, which the detail text keeps
                // separate from a declined status.
                val loginAccepted = status?.let { it in accepted }
                // A 3.0 reply of exactly seven characters has no status field. It is reported as
                // needing continuation, with authenticated left unset.
                if (text.length == 7 && version == "3.0" && text.startsWith(""))
                    return DeviceReadback(family = family, revision = version, detail = "AK 3.0 continuation required")
                // Only 3.0 replies carry feature bits in byte 13: 0x04 independent work/pause,
                // 0x10 lock, 0x01 timer delay. Byte 14 bit 0x10 marks presets. Aroma, grade and
                // five slots are reported only after an accepted login.
                val featureFlags = if (version == "3.0" && bytes.size > 13) u(13) else 0
                DeviceReadback(
                    family = family,
                    revision = version,
                    authenticated = loginAccepted,
                    capabilities = DeviceCapabilities(
                        independentWorkPause = featureFlags and 0x04 != 0, hasAroma = loginAccepted == true,
                        hasLock = featureFlags and 0x10 != 0, hasTimerDelay = featureFlags and 0x01 != 0,
                        hasPresets = version == "3.0" && bytes.size > 14 && u(14) and 0x10 != 0,
                        hasGrade = loginAccepted == true,
                        scheduleCount = if (loginAccepted == true) 5 else null,
                    ),
                    detail = when {
                        loginAccepted == true -> "AK login accepted"
                        loginAccepted == false -> "AK login response declined (status $status)"
                        else -> "AK 8F response has unknown version or status"
                    },
                )
            }
            // Carries two 16-byte ASCII fields at 1..16 and 17..32, joined with " / ".
            0x44 -> {
                if (bytes.size < 33) return null
                DeviceReadback(
                    family = family, revision = "3.0",
                    detail = "AK firmware reported",
                    firmware = ascii(1, 17) + " / " + ascii(17, 33),
                )
            }
            // All bytes after the command form the model name; an empty result gives null.
            0x45 -> {
                if (bytes.size < 2) return null
                ascii(1, bytes.size).takeIf { it.isNotEmpty() }?.let {
                    DeviceReadback(family = family, revision = "3.0", modelName = it, detail = "AK model reported")
                }
            }
            // Byte 1 is the maximum number of grade cycles, followed by four big-endian words. For
            // example, 00 0A 01 2C sets the custom range to 10..300. An inverted range discards
            // the frame.
            0x46 -> {
                if (bytes.size < 10) return null
                val customMin = (u(2) shl 8) or u(3)
                val customMax = (u(4) shl 8) or u(5)
                val recordMin = (u(6) shl 8) or u(7)
                val recordMax = (u(8) shl 8) or u(9)
                if (customMin > customMax || recordMin > recordMax) return null
                DeviceReadback(
                    family = family,
                    revision = "3.0",
                    detail = "AK grade/custom limits",
                    capabilities = DeviceCapabilities(
                        independentWorkPause = true,
                        hasGrade = true,
                        gradeCyclesMax = u(1),
                        customRangeMin = customMin,
                        customRangeMax = customMax,
                        recordRangeMin = recordMin,
                        recordRangeMax = recordMax,
                    ),
                )
            }
            // After the command byte come 4-byte groups, each holding two 16-bit values, so the
            // size must be 1+4n. Size 9 yields two pairs, while size 1 yields an empty list with
            // hasGrade false.
            0x47 -> {
                if ((bytes.size - 1) % 4 != 0) return null
                val cycles = (1 until bytes.size step 4).map {
                    Pair((u(it) shl 8) or u(it + 1), (u(it + 2) shl 8) or u(it + 3))
                }
                DeviceReadback(
                    family = family,
                    detail = "AK grade cycles",
                    capabilities = DeviceCapabilities(
                        hasGrade = cycles.isNotEmpty(), gradeCyclesMax = cycles.size,
                    ),
                    gradeCycles = cycles,
                )
            }
            // Uses the same offsets as the V3 encodeSchedule frame, with custom words only in the
            // 18-byte form. Hour and minute bytes 07 1E give 450 minutes. Hour 24 with minute 0
            // gives 1440 and is rejected.
            0x4a -> {
                if (bytes.size != 14 && bytes.size != 18) return null
                val slot = u(5)
                val start = u(7) * 60 + u(8)
                val end = u(9) * 60 + u(10)
                if (u(1) == 0 || slot !in 1..5 || start > 1439 || end > 1439 || u(8) > 59 || u(10) > 59 || u(11) > 0x7f) return null
                val schedule = AkSchedule(
                    revision = Revision.V3,
                    aroma = u(1),
                    slot = slot,
                    enabled = u(6) and 0x02 != 0,
                    visible = u(6) and 0x01 != 0,
                    fan = u(6) and 0x04 != 0,
                    totalFan = u(3) and 0x02 != 0,
                    totalFog = u(3) and 0x01 != 0,
                    grade = u(13),
                    weekdayMask = u(11),
                    startMinutes = start,
                    endMinutes = end,
                    customMode = u(12) == 1,
                    customWork = if (bytes.size == 18) (u(14) shl 8) or u(15) else null,
                    customPause = if (bytes.size == 18) (u(16) shl 8) or u(17) else null,
                )
                // akSchedule carries the V3-only fields that DeviceSchedule lacks. Independent
                // work/pause is reported only for an 18-byte frame with mode byte 1.
                DeviceReadback(
                    family = family,
                    revision = "3.0",
                    schedules = listOf(DeviceSchedule(schedule.slot, schedule.enabled, schedule.weekdayMask, schedule.startMinutes, schedule.endMinutes, schedule.customWork, schedule.customPause, schedule.grade)),
                    capabilities = DeviceCapabilities(
                        hasAroma = true,
                        hasGrade = true,
                        independentWorkPause = bytes.size == 18 && schedule.customMode == true,
                        scheduleCount = 5,
                    ),
                    akSchedule = schedule,
                )
            }
            // Uses the encodePower bit layout, with power taken from bit 0x01.
            0x4d -> {
                if (bytes.size < 2) return null
                val s = u(1)
                DeviceReadback(
                    family = family,
                    revision = "3.0",
                    power = s and 0x01 != 0,
                    capabilities = DeviceCapabilities(hasPower = true),
                    detail = "AK master control",
                    akPowerFlags = PowerFlags(
                        lock = s and 0x20 != 0,
                        lamp = s and 0x10 != 0,
                        demo = s and 0x04 != 0,
                        fan = s and 0x02 != 0,
                        on = s and 0x01 != 0,
                    ),
                )
            }
            // Weekday bits are masked to 7 bits and the grade is byte 7. Custom words at 15..18
            // are read only from frames of 19 or more bytes. Slot 1 alone carries the grade-cycle
            // maximum in byte 8 and a work/pause bit 0x08 in byte 9.
            0x83 -> {
                if (bytes.size < 15) return null
                val slot = u(1) and 0xf
                val start = u(2) * 60 + u(3)
                val end = u(4) * 60 + u(5)
                if (slot !in 1..5 || start > 1439 || end > 1439) return null
                val enabled = u(1) and 0x10 != 0
                val customWork = if (bytes.size >= 19) (u(15) shl 8) or u(16) else null
                val customPause = if (bytes.size >= 19) (u(17) shl 8) or u(18) else null
                DeviceReadback(
                    family = family,
                    revision = "2.0",
                    schedules = listOf(DeviceSchedule(slot, enabled, u(6) and 0x7f, start, end, customWork, customPause, u(7))),
                    capabilities = DeviceCapabilities(
                        hasAroma = true,
                        independentWorkPause = bytes.size >= 19 || (slot == 1 && u(9) and 0x08 != 0),
                        hasGrade = true,
                        gradeCyclesMax = if (slot == 1) u(8) else null,
                        scheduleCount = 5,
                    ),
                )
            }
            // Carries the same four words as 0x46 but starts at byte 1 with no grade byte, and
            // sets no revision.
            0x84 -> {
                if (bytes.size < 9) return null
                val customMin = (u(1) shl 8) or u(2)
                val customMax = (u(3) shl 8) or u(4)
                val recordMin = (u(5) shl 8) or u(6)
                val recordMax = (u(7) shl 8) or u(8)
                if (customMin > customMax || recordMin > recordMax) return null
                DeviceReadback(
                    family = family,
                    detail = "AK custom limits",
                    capabilities = DeviceCapabilities(
                        independentWorkPause = true,
                        customRangeMin = customMin,
                        customRangeMax = customMax,
                        recordRangeMin = recordMin,
                        recordRangeMax = recordMax,
                    ),
                )
            }
            // A 2-byte frame acknowledges per-aroma control, and a 3-byte frame acknowledges a
            // schedule for a given aroma and slot. Both are recorded against command 0x2a, and any
            // other shape gives null.
            0xaa -> {
                if (bytes.size == 2 && u(1) in 1..255) DeviceReadback(
                    family = family, revision = "3.0",
                    detail = "AK per-aroma control acknowledged; readback and hardware test required",
                    akAck = AkCommandAck(0x2a, u(1)),
                )
                else if (bytes.size == 3 && u(1) != 0 && u(2) in 1..5) DeviceReadback(
                    family = family, revision = "3.0",
                    detail = "AK schedule command acknowledged; persistence still unconfirmed",
                    akAck = AkCommandAck(0x2a, u(1), u(2)),
                )
                else null
            }
            // Accepted regardless of length; only the command byte is checked.
            0xad -> DeviceReadback(
                family = family, revision = "3.0",
                detail = "AK power command acknowledged; readback and spray still required",
                akAck = AkCommandAck(0x2d),
            )
            else -> null
        }
    }

}
