/*
 * Builds and reads the byte messages of the GW device family. The encoders produce login, power,
 * fan-level and timed-task messages, and parsePayload turns a notification back into a
 * DeviceReadback. Both sides share one layout: a marker byte and a data-point count, then for each
 * data point a 0x00 byte, an id, a type and, except for single-byte types 0x01 and 0x11, a
 * big-endian 16-bit length before the value. Notifications pass through a GwFragmentAssembler in
 * parseNotification, and only the arrays its accept returns reach parsePayload; reset() forwards
 * to that assembler. The nullable encoders return null when an input does not fit its field, and
 * parsePayload returns null on broken framing or a failed task, trailer or gear check.
 */
package eg.aroma.smartcontrol

class GwFamilyAdapter : FamilyProtocolAdapter {
    override val family = BleFamily.GW
    override val notifyUuid = FamilyRouter.EE02
    override val writeUuid = FamilyRouter.EE03
    override val hardwareWriteEnabled = false

    private val assembler = GwFragmentAssembler()

    fun reset() = assembler.reset()

    /**
     * Accepts exactly four printable ASCII characters, else null. After the two leading bytes the
     * message follows the data-point layout: marker 0xFF, one data point, id 0x0D, type 0xAF,
     * length 5 covering 0x01 and the four password bytes, so the result is 14 bytes. parsePayload
     * reads the login reply from the same id 0x0D.
     */
    fun encodeLogin(password: String): ByteArray? {
        if (password.length != 4 || password.any { it.code !in 32..126 }) return null
        return byteArrayOf(
            0x0B, 0x01, 0xFF.toByte(), 0x01, 0x00, 0x0D, 0xAF.toByte(),
            0x00, 0x05, 0x01,
        ) + password.toByteArray(Charsets.US_ASCII)
    }

    /**
     * One data point with id 0x01 and type 0x01, so no length field follows and the value is the
     * single byte 1 or 0; parsePayload reads power back from the same id.
     */
    fun encodePower(on: Boolean): ByteArray =
        byteArrayOf(0xFF.toByte(), 0x01, 0x00, 0x01, 0x01, if (on) 0x01 else 0x00)

    /**
     * Writes data point 0x02, type 0xAF, length 3 holding size, maxLevel and the requested level.
     * The state's currentLevel is only range-checked, not sent. With maxLevel 3, levels 0 to 3 are
     * accepted.
     */
    fun encodeFan(state: FanState, level: Int): ByteArray? {
        if (state.size !in 1..0xFF || state.maxLevel !in 1..0xFF) return null
        if (state.currentLevel !in 0..state.maxLevel || level !in 0..state.maxLevel) return null
        return byteArrayOf(
            0xFF.toByte(), 0x01, 0x00, 0x02, 0xAF.toByte(),
            0x00, 0x03,
            state.size.toByte(), state.maxLevel.toByte(), level.toByte(),
        )
    }

    fun encodeNode23TasksWithoutCompleteNozzleState(): ByteArray? = null

    fun encodeOrdinaryTasks(state: OrdinaryState): ByteArray? {
        // The shared gear is only sent when at least one task has power 0.
        val sharedGear = if (state.tasks.any { it.power == 0 }) state.sharedGear else null
        // Dropping the gear here keeps a leftover gear from tripping the overload's rule that gear
        // is present exactly when some task has power 0. A power-0 task with no gear in the state
        // still yields null.
        return encodeOrdinaryTasks(state.tasks, state.countdownPower, state.quickPower, sharedGear)
    }

    /**
     * Builds one data point with id 0x04 for the task list, plus a second with id 0x0F for the six
     * gear values when gear is given; the count byte is 2 in that case. Every value is
     * range-checked to fit its byte or 16-bit field, so out-of-range input gives null instead of a
     * truncated byte.
     */
    fun encodeOrdinaryTasks(
        tasks: List<Task>,
        countdownPower: Int,
        quickPower: Int,
        sharedGear: SharedGear? = null,
    ): ByteArray? {
        if (tasks.size > 0xFF) return null
        if (countdownPower !in 0..0xFF) return null
        if (quickPower !in 0..0xFF) return null
        tasks.forEach { task ->
            if (task.weekdayMask !in 0..0x7F) return null
            if (task.startMinutes !in 0..1439) return null
            if (task.endMinutes !in 0..1440) return null
            if (task.spray !in 0..0xFF) return null
            if (task.power !in 0..0xFF) return null
        }
        // Gear must be supplied exactly when at least one task has power 0; either mismatch
        // returns null.
        if (tasks.any { it.power == 0 } != (sharedGear != null)) return null
        sharedGear?.let { gear ->
            if (!listOf(
                    gear.runSeconds, gear.pauseSeconds,
                    gear.minRunSeconds, gear.maxRunSeconds,
                    gear.minPauseSeconds, gear.maxPauseSeconds,
                ).all { it in 0..0xFFFF }
            ) return null
        }

        return buildList<Int> {
            add(0xFF)
            add(if (sharedGear == null) 0x01 else 0x02)
            add(0x00)
            add(0x04)
            add(0xAF)
            // The value length counts 4 header bytes, 7 per task and 8 trailer bytes. Two tasks
            // give 12 + 14 = 26, so the whole message is 33 bytes, or 50 with the gear data point.
            addU16(12 + tasks.size * 7)
            addAll(listOf(0x01, 0x00, 0x00, tasks.size))
            for (task in tasks) {
                // Bit 7 carries enabled. weekdayMask is limited to 0x7F above, so it cannot spill
                // into that bit.
                add(task.weekdayMask or if (task.enabled) 0x80 else 0x00)
                // Times go out as hour and minute bytes. A start of 605 becomes 10, 5, and an end
                // of 1440 becomes 24, 0.
                addAll(listOf(
                    task.startMinutes / 60, task.startMinutes % 60,
                    task.endMinutes / 60, task.endMinutes % 60,
                    task.spray, task.power,
                ))
            }
            // These fixed bytes are exactly the ones parsePayload checks around the countdown and
            // quick power bytes.
            addAll(listOf(
                0x01, 0x64, 0x00, countdownPower,
                0x02, 0x01, 0x2C, quickPower,
            ))
            sharedGear?.let { gear ->
                addAll(listOf(0x00, 0x0F, 0xAF, 0x00, 0x0C))
                addU16(gear.runSeconds)
                addU16(gear.pauseSeconds)
                addU16(gear.minRunSeconds)
                addU16(gear.maxRunSeconds)
                addU16(gear.minPauseSeconds)
                addU16(gear.maxPauseSeconds)
            }
        }.map { it.toByte() }.toByteArray()
    }

    /**
     * Big-endian, high byte first. toByte later keeps only the low 8 bits, so 300 becomes 0x01,
     * 0x2C.
     */
    private fun MutableList<Int>.addU16(value: Int) {
        addAll(listOf(value ushr 8, value))
    }

    /**
     * Returns null whenever the assembler hands back no payload.
     */
    override fun parseNotification(bytes: ByteArray): DeviceReadback? =
        assembler.accept(bytes)?.let(::parsePayload)

    fun parsePayload(bytes: ByteArray): DeviceReadback? {
        // The infix and binds before !in, so the masked first byte must be 0x00 or 0xFF.
        if (bytes.size < 2 || bytes[0].toInt() and 0xFF !in setOf(0x00, 0xFF)) return null
        val dpCount = bytes[1].toInt() and 0xFF
        var offset = 2
        var power: Boolean? = null
        var scheduleTasks = emptyList<DeviceSchedule>()
        var ordinary: OrdinaryState? = null
        var plantTimings = emptyList<Pair<Int, Int>>()
        var sharedGear: SharedGear? = null
        var node23Payload = false
        var loginAccepted: Boolean? = null
        var firmwarePayload = false
        var fan: FanState? = null
        var plantLabel: String? = null
        var brandLabel: String? = null
        var node8Seen = false
        var node11Seen = false
        var node23GearSeen = false

        // Each data point: 0x00, id, type, then a 16-bit length unless the type carries a single byte.
        repeat(dpCount) {
            // Every data point must begin with 0x00 and have room for its id and type bytes; a
            // short or misaligned payload is rejected whole.
            if (offset + 3 > bytes.size || bytes[offset].toInt() != 0x00) return null
            val id = bytes[offset + 1].toInt() and 0xFF
            val type = bytes[offset + 2].toInt() and 0xFF
            offset += 3
            val valueLen = if (type == 0x01 || type == 0x11) 1
            else {
                if (offset + 2 > bytes.size) return null
                val len = ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
                offset += 2
                len
            }
            // The value must lie entirely inside the array before any case reads it. The word
            // helper does no bounds check of its own.
            if (offset + valueLen > bytes.size) return null
            fun word(pos: Int) =
                ((bytes[pos].toInt() and 0xFF) shl 8) or
                    (bytes[pos + 1].toInt() and 0xFF)

            // Unlisted ids, and listed ids carrying an unexpected type or length, fall through to
            // the offset step and are skipped. A repeated id overwrites the earlier result only if
            // the later one passes its checks.
            when (id) {
                0x01 -> if (type == 0x01 && valueLen == 1) power = bytes[offset].toInt() != 0x00
                0x02 -> if (type == 0xAF && valueLen == 3) {
                    val candidate = FanState(
                        bytes[offset].toInt() and 0xFF,
                        bytes[offset + 1].toInt() and 0xFF,
                        bytes[offset + 2].toInt() and 0xFF,
                    )
                    // An invalid fan report is ignored rather than rejected. A valid one also sets
                    // firmwarePayload, which feeds node23TimingAllowed.
                    if (candidate.size > 0 && candidate.maxLevel > 0 && candidate.currentLevel <= candidate.maxLevel) {
                        fan = candidate
                        firmwarePayload = true
                    }
                }
                0x04 -> if (type == 0xAF && valueLen >= 12) {
                    val count = bytes[offset + 3].toInt() and 0xFF
                    // With count 2, valueLen must be 26. A length or header mismatch only skips
                    // this data point, while bad times or a bad trailer below reject the whole
                    // payload.
                    if (12 + count * 7 == valueLen) {
                        val header1 = bytes[offset].toInt() and 0xFF
                        val header2 = bytes[offset + 1].toInt() and 0xFF
                        val header3 = bytes[offset + 2].toInt() and 0xFF
                        if (header1 == 0x01 && header2 == 0x00 && header3 == 0x00) {
                            // The 8 trailer bytes follow the task records and end exactly at the
                            // value end, because 4 + 7n + 8 = 12 + 7n.
                            val runOffset = offset + 4 + count * 7
                            val parsed = (0 until count).map { index ->
                                val pos = offset + 4 + index * 7
                                val flags = bytes[pos].toInt() and 0xFF
                                Task(
                                    enabled = flags and 0x80 != 0,
                                    weekdayMask = flags and 0x7F,
                                    startMinutes = (bytes[pos + 1].toInt() and 0xFF) * 60 +
                                        (bytes[pos + 2].toInt() and 0xFF),
                                    endMinutes = (bytes[pos + 3].toInt() and 0xFF) * 60 +
                                        (bytes[pos + 4].toInt() and 0xFF),
                                    spray = bytes[pos + 5].toInt() and 0xFF,
                                    power = bytes[pos + 6].toInt() and 0xFF,
                                )
                            }
                            val limitBytes = List(8) { bytes[runOffset + it].toInt() and 0xFF }
                            // Hour bytes can read up to 255, so 24, 30 gives 1470 and rejects the
                            // payload.
                            if (parsed.any { it.startMinutes > 1439 || it.endMinutes > 1440 }) return null
                            // Fixed trailer around the countdown and quick power bytes.
                            if (listOf(limitBytes[0], limitBytes[1], limitBytes[2], limitBytes[4], limitBytes[5], limitBytes[6]) !=
                                listOf(0x01, 0x64, 0x00, 0x02, 0x01, 0x2C)
                            ) return null
                            // Countdown and quick power are trailer bytes 3 and 7. Shared gear is
                            // attached after the loop.
                            ordinary = OrdinaryState(parsed, limitBytes[3], limitBytes[7])
                            // Schedule slots are 1-based positions, and grade takes each task's
                            // power byte.
                            scheduleTasks = parsed.mapIndexed { index, task ->
                                DeviceSchedule(
                                    slot = index + 1,
                                    enabled = task.enabled,
                                    weekdayMask = task.weekdayMask,
                                    startMinutes = task.startMinutes,
                                    endMinutes = task.endMinutes,
                                    grade = task.power,
                                )
                            }
                        }
                    }
                }
                0x05, 0x06 -> if (type == 0xBF) {
                    val raw = bytes.copyOfRange(offset, offset + valueLen)
                    // The label is decoded as ASCII and stripped of NUL and space at both ends. Id
                    // 0x05 fills brandCode and 0x06 fills modelName.
                    val label = raw.toString(Charsets.US_ASCII).trim('\u0000', ' ')
                    if (id == 0x05) brandLabel = label else plantLabel = label
                }
                // Only presence is recorded for ids 0x08 and 0x0B; their values are skipped.
                0x08 -> node8Seen = true
                0x0B -> node11Seen = true
                0x0D -> if (valueLen >= 1) {
                    // Only the first value byte counts. Any other code, including one in a later
                    // 0x0D point, leaves authentication unknown.
                    loginAccepted = when (bytes[offset].toInt() and 0xFF) {
                        0xA0 -> false
                        0xA1 -> true
                        else -> null
                    }
                }
                0x0E -> if (type == 0xAF && valueLen >= 1) {
                    val count = bytes[offset].toInt() and 0xFF
                    // With count 2, valueLen must be 9, and each entry is a pair of big-endian
                    // words. A zero count or mismatched length leaves the timings empty.
                    if (count > 0 && valueLen == 1 + count * 4) {
                        plantTimings = List(count) { index ->
                            val pos = offset + 1 + index * 4
                            Pair(word(pos), word(pos + 2))
                        }
                    }
                }
                // The six words come in the order run, pause, minRun, maxRun, minPause, maxPause,
                // matching the encoder. Bytes beyond the twelfth are skipped.
                0x0F -> if (type == 0xAF && valueLen >= 12) {
                    val minRun = word(offset + 4)
                    val maxRun = word(offset + 6)
                    val minPause = word(offset + 8)
                    val maxPause = word(offset + 10)
                    sharedGear = SharedGear(word(offset), word(offset + 2), minRun, maxRun, minPause, maxPause)
                    // Min above max rejects the whole payload, so the gear stored above is then
                    // discarded.
                    if (minRun > maxRun || minPause > maxPause) return null
                    node23GearSeen = true
                }
                // After the loop this hides ordinary state and gear from the readback, although
                // capabilities still use them.
                0x17 -> node23Payload = true
            }
            offset += valueLen
        }
        // Trailing bytes reject the payload. A count of 0 on a 2-byte array passes and yields an
        // empty readback.
        if (offset != bytes.size) return null

        // Gear is attached only after the loop, so data point 0x0F may arrive before or after
        // 0x04.
        val readOrdinary = ordinary?.copy(sharedGear = sharedGear)
        // firmwareTask and hasValidatedAtomicWrite need at least one parsed task, yet a zero-task
        // 0x04 report still sets plantSegmentLimit to 0. gradeCount stays null without timings.
        val capabilities = DeviceCapabilities(
            power = power != null,
            firmwareTask = scheduleTasks.isNotEmpty(),
            node23ConstraintSet = node23GearSeen,
            node23TimingAllowed = firmwarePayload,
            plantNodePresent = node8Seen,
            brandNodePresent = node11Seen,
            hasValidatedAtomicWrite = scheduleTasks.isNotEmpty(),
            plantSegmentLimit = readOrdinary?.tasks?.size,
            gradeCount = plantTimings.size.takeIf { it > 0 },
            minRunSeconds = sharedGear?.minRunSeconds,
            maxRunSeconds = sharedGear?.maxRunSeconds,
            minRestSeconds = sharedGear?.minPauseSeconds,
            maxRestSeconds = sharedGear?.maxPauseSeconds,
            firmwareMaxGear = fan?.maxLevel,
        )
        return DeviceReadback(
            family = family,
            power = power,
            schedules = scheduleTasks,
            capabilities = capabilities,
            authenticated = loginAccepted,
            detail = if (node23Payload) "GW node 23 multi-nozzle report" else "GW data-point report",
            gradeCycles = plantTimings,
            gwOrdinaryState = if (node23Payload) null else readOrdinary,
            gwSharedGear = if (node23Payload) null else sharedGear,
            gwFanState = fan,
            modelName = plantLabel,
            brandCode = brandLabel,
        )
    }

    /**
     * Times are minutes since midnight. The encoder accepts a start of 0 to 1439 and an end of 0
     * to 1440, and power 0 is the case that requires shared gear.
     */
    data class Task(
        val enabled: Boolean,
        val weekdayMask: Int,
        val startMinutes: Int,
        val endMinutes: Int,
        val spray: Int,
        val power: Int,
    )

    /**
     * The constructor order matches the wire order size, maxLevel, currentLevel, which
     * parsePayload relies on positionally.
     */
    data class FanState(val size: Int, val maxLevel: Int, val currentLevel: Int)

    /**
     * parsePayload fills sharedGear from data point 0x0F, and encodeOrdinaryTasks(state) sends it
     * only when some task has power 0.
     */
    data class OrdinaryState(
        val tasks: List<Task>,
        val countdownPower: Int,
        val quickPower: Int,
        val sharedGear: SharedGear? = null,
    )

    /**
     * The positional order matches the six words on the wire, and parsePayload constructs it in
     * that order.
     */
    data class SharedGear(
        val runSeconds: Int,
        val pauseSeconds: Int,
        val minRunSeconds: Int,
        val maxRunSeconds: Int,
        val minPauseSeconds: Int,
        val maxPauseSeconds: Int,
    )
}
