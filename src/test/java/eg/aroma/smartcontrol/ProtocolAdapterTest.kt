/*
 * Checks ProtocolAdapter's framing for 55 10 writes and 55 11 replies, against hex strings and
 * checksums traced by hand. The checksum is the low byte of the sum of every byte after the
 * leading 0x55, as the report helper builds it. Queries, writes and clock frames are encoded. A
 * five-slot board report is parsed whole and through ScheduleReportAssembler from
 * notification-sized pieces. Switch and device-type replies, manual hex input and echo matching
 * are checked too.
 */
package eg.aroma.smartcontrol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolAdapterTest {
    private fun hex(bytes: ByteArray?) = ProtocolAdapter.hex(bytes!!)
    /**
     * Sunday-first days. Indices 0, 2 and 6 become mask bits 0, 2 and 6: 1 + 4 + 64 = 69 = 0x45,
     * as the encodeSchedule frame shows.
     */
    private val days = booleanArrayOf(true, false, true, false, false, false, true)

    /** A 56-byte board report whose first slot is given and whose checksum is right unless told. */
    private fun report(first: ByteArray, checksumOffset: Int = 0): ByteArray {
        val body = byteArrayOf(0x55, 0x11, 0xF2.toByte(), 0x05, 0x32) + first + ByteArray(40)
        // The 56 bytes are 5 header bytes, the 10-byte first slot, 40 zero bytes for slots 2 to 5,
        // and the checksum. A non-zero checksumOffset shifts the checksum so the frame must be
        // refused.
        return body + (body.drop(1).sumOf { it.toInt() and 0xFF } + checksumOffset).toByte()
    }

    @Test
    fun queriesAndWriteFramesCarryTheirChecksum() {
        // 0x10 + 0xF2 + 0x05 + 0x00 = 0x107, whose low byte 07 is the checksum.
        assertEquals("55 10 F2 05 00 07", hex(ProtocolAdapter.SCHEDULE_SNAPSHOT_QUERY))
        assertEquals("55 10 07 05 00 1C", hex(ProtocolAdapter.MASTER_SWITCH_QUERY))
        assertEquals("55 10 DD 02 00 EF", hex(ProtocolAdapter.DEVICE_TYPE_QUERY))
        // 0x10 + 0x07 + 0x05 + 0x01 + 0x01 = 0x1E; the value byte 01 or 00 moves the checksum by
        // one.
        assertEquals("55 10 07 05 01 01 1E", hex(ProtocolAdapter.encodePower(true)))
        assertEquals("55 10 07 05 01 00 1D", hex(ProtocolAdapter.encodePower(false)))
        assertEquals("55 10 02 06 00 18", hex(ProtocolAdapter.encodeScheduleEnabled(2, false)))
        // Deleting a slot writes nine zero data bytes; 0x10 + 0x03 + 0x05 + 0x09 = 0x21. Slots 1
        // to 5 are accepted, and 0 or 6 is refused.
        assertEquals("55 10 03 05 09 00 00 00 00 00 00 00 00 00 21", hex(ProtocolAdapter.encodeDeleteSchedule(3)))
        assertNull(ProtocolAdapter.encodeScheduleEnabled(6, true))
        assertNull(ProtocolAdapter.encodeDeleteSchedule(0))
    }

    @Test
    fun encodeScheduleDayBitsAndRefusals() {
        // After the mask 45, 09 00 is 540 minutes as 9:00, and 17 10 is 1396 as 23:16. Work 50 is
        // the word 00 32 and pause 450 is 01 C2. The byte sum 0x189 leaves checksum 89.
        assertEquals("55 10 01 05 09 45 09 00 17 10 00 32 01 C2 89", hex(ProtocolAdapter.encodeSchedule(1, days, 540, 1396, 50, 450)))
        // Refusals in order: slot 6, no day set, a six-day array, start equal to end, end 1440,
        // work 32 or 305, and pause 550.
        assertNull(ProtocolAdapter.encodeSchedule(6, days, 540, 600, 30, 50))
        assertNull(ProtocolAdapter.encodeSchedule(1, BooleanArray(7), 540, 600, 30, 50))
        assertNull(ProtocolAdapter.encodeSchedule(1, BooleanArray(6) { true }, 540, 600, 30, 50))
        assertNull(ProtocolAdapter.encodeSchedule(1, days, 600, 600, 30, 50))
        assertNull(ProtocolAdapter.encodeSchedule(1, days, 540, 1440, 30, 50))
        assertNull(ProtocolAdapter.encodeSchedule(1, days, 540, 600, 32, 50))
        assertNull(ProtocolAdapter.encodeSchedule(1, days, 540, 600, 305, 50))
        assertNull(ProtocolAdapter.encodeSchedule(1, days, 540, 600, 30, 550))
    }

    @Test
    fun encodeClockMapsSundayFirstToMondayFirst() {
        // Sunday 0 goes out as 06 and hour 12 as 0C. Day 1 goes out as 00 and day 6 as 05, so the
        // device day is (d + 6) % 7. The sum 0x49 is the checksum.
        assertEquals("55 10 00 05 04 06 0C 1E 00 49", hex(ProtocolAdapter.encodeClock(0, 12, 30, 0)))
        assertEquals("00", hex(ProtocolAdapter.encodeClock(1, 0, 0, 0)).split(" ")[5])
        assertEquals("05", hex(ProtocolAdapter.encodeClock(6, 0, 0, 0)).split(" ")[5])
        assertNull(ProtocolAdapter.encodeClock(7, 0, 0, 0))
        assertNull(ProtocolAdapter.encodeClock(0, 24, 0, 0))
    }

    @Test
    fun boardReportInNotificationPieces() {
        // First slot: enabled, mask 0x76, 9:00 to 23:16, work word 0 50 and pause word 0 50.
        val first = byteArrayOf(1, 0x76, 9, 0, 23, 16, 0, 50, 0, 50)
        val value = report(first)
        val assembler = ProtocolAdapter.ScheduleReportAssembler()
        // A middle piece arriving before any report start is ignored and leaves nothing buffered.
        assertNull(assembler.accept(value.copyOfRange(20, 40)))
        // Once the start piece arrives, firstRecord is already decoded, before the rest of the
        // report.
        assertNull(assembler.accept(value.copyOfRange(0, 20)))
        assertEquals(ProtocolAdapter.ObservedScheduleSnapshot(9, 0, 23, 16, 50, 50), assembler.firstRecord)
        assertNull(assembler.accept(value.copyOfRange(20, 40)))
        val parsed = assembler.accept(value.copyOfRange(40, 56))!!
        assertEquals(ProtocolAdapter.BoardSlot(1, true, 0x76, 9, 0, 23, 16, 50, 50), parsed.slots[0])
        assertFalse(parsed.slots[1].configured)
        assertEquals(5, parsed.slots.size)
        assertEquals(parsed, ProtocolAdapter.parseBoardReport(value))
        assertEquals(ProtocolAdapter.ObservedScheduleSnapshot(9, 0, 23, 16, 50, 50), ProtocolAdapter.parseScheduleSnapshot(value))

        // A checksum off by one, an hour of 24, or a report one byte short each make
        // parseBoardReport return null.
        assertNull(ProtocolAdapter.parseBoardReport(report(first, 1)))
        assertNull(ProtocolAdapter.parseBoardReport(report(byteArrayOf(1, 1, 24, 0, 0, 0, 0, 5, 0, 5))))
        assertNull(ProtocolAdapter.parseBoardReport(value.copyOf(55)))
        // A 55 11 frame that is no report start ends an unfinished one.
        assertNull(assembler.accept(value.copyOfRange(0, 20)))
        // A complete 55 11 frame that is not a report start throws away the partial report, so the
        // next middle piece completes nothing.
        assertNull(assembler.accept(ProtocolAdapter.parseManualHex("55 11 07 05 01 01 1F")!!))
        assertNull(assembler.accept(value.copyOfRange(20, 40)))
    }

    @Test
    fun switchAndTypeResponses() {
        // The reply checksum also counts 0x11: 0x11 + 0x07 + 0x05 + 0x01 + 0x01 = 0x1F. A wrong
        // checksum, or a value other than 0 or 1 with a right checksum, gives null.
        assertEquals(true, ProtocolAdapter.parseMasterSwitchResponse(ProtocolAdapter.parseManualHex("55 11 07 05 01 01 1F")!!))
        assertEquals(false, ProtocolAdapter.parseMasterSwitchResponse(ProtocolAdapter.parseManualHex("55 11 07 05 01 00 1E")!!))
        assertNull(ProtocolAdapter.parseMasterSwitchResponse(ProtocolAdapter.parseManualHex("55 11 07 05 01 01 1E")!!))
        assertNull(ProtocolAdapter.parseMasterSwitchResponse(ProtocolAdapter.parseManualHex("55 11 07 05 01 02 20")!!))
        // 0x11 + 0xDD + 0x02 + 0x01 + 0x01 = 0xF2, so F2 is accepted and F3 is refused.
        assertEquals(1, ProtocolAdapter.parseDeviceTypeResponse(ProtocolAdapter.parseManualHex("55 11 DD 02 01 01 F2")!!))
        assertNull(ProtocolAdapter.parseDeviceTypeResponse(ProtocolAdapter.parseManualHex("55 11 DD 02 01 01 F3")!!))
    }

    @Test
    fun manualHexHexAndEchoes() {
        // Spaces, tabs and newlines are skipped and lowercase digits are accepted. An odd number
        // of digits, or a non-hex character, gives null.
        assertArrayEquals(byteArrayOf(0x55, 0x10, 0x0A, 0xFF.toByte()), ProtocolAdapter.parseManualHex(" 55 10\n0a\tff "))
        assertNull(ProtocolAdapter.parseManualHex("551"))
        assertNull(ProtocolAdapter.parseManualHex("5G10"))
        assertNull(ProtocolAdapter.parseManualHex("5"))
        assertEquals("0A FF", ProtocolAdapter.hex(byteArrayOf(10, -1)))
        val write = ProtocolAdapter.encodePower(true)
        // An echo must be the 55 11 form of the same body with its own correct checksum. A changed
        // value, a wrong checksum, or the unchanged 55 10 write itself does not match.
        assertTrue(ProtocolAdapter.matchesCapturedEcho(write, ProtocolAdapter.parseManualHex("55 11 07 05 01 01 1F")!!))
        assertFalse(ProtocolAdapter.matchesCapturedEcho(write, ProtocolAdapter.parseManualHex("55 11 07 05 01 00 1E")!!))
        assertFalse(ProtocolAdapter.matchesCapturedEcho(write, ProtocolAdapter.parseManualHex("55 11 07 05 01 01 1E")!!))
        assertFalse(ProtocolAdapter.matchesCapturedEcho(write, write))
    }
}
