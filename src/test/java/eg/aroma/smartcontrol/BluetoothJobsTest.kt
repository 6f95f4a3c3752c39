package eg.aroma.smartcontrol

import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each Bluetooth job as the app runs it: MainActivity, stand-ins in range, jobs through its controller. */
@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest {
    private lateinit var activity: MainActivity
    private val controller get() = activity.controller

    private fun idle(ms: Long = 2_000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun rows() = (0 until activity.rows.childCount).map { activity.rows.getChildAt(it) as TextView }

    private fun launch(vararg boards: DiffuserStandIn) {
        DiffuserStandIn.inRange(*boards)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    private fun open(board: DiffuserStandIn, password: String = "") {
        activity.password.setText(password)
        rows().first { it.text.contains(DiscoveryRules.shortId(board.address)) }.performClick()
        idle()
    }

    private fun lastNotification() =
        ProtocolAdapter.parseManualHex(activity.logView.text.lines().last { it.startsWith("NOTIFY") }.substringAfter(": "))!!

    @Test
    fun scanListsTheThreeBrandedAndVerified() {
        val best = BestCoreStandIn(BEST)
        launch(best, AkStandIn(AK, "2468", AkFamilyAdapter.Revision.V3), GwStandIn(GW, "1357"))
        assertEquals(
            listOf("AROMA EG Diffuser · 00:53:10 · -50 dBm", "BOMIDI_AD02 · 00:53:20 · -60 dBm", "Home 2.1 · 00:53:30 · -70 dBm"),
            rows().map { it.text.toString() },
        )
        assertTrue(rows().all { it.currentTextColor == AromaDesign.deepGold })
        // Best Core was verified by a probe that connected and closed; AK and GW by their advertisement alone.
        assertTrue(shadowOf(shadowOf(best.device).bluetoothGatts.single()).isClosed)
        assertEquals(BleSessionPhase.SCANNING, controller.sessionPhase())
    }

    @Test
    fun bestCoreConfirmsAndItsWritesChangeTheBoard() {
        val board = BestCoreStandIn(BEST)
        launch(board)
        open(board)
        assertEquals(BleSessionPhase.READY, controller.sessionPhase())
        assertTrue(controller.isReadyForControl(BEST))
        assertTrue(activity.readbacks.text.contains("Slot 1: on days 0x76 09:00–18:00 work 30s pause 50s"))

        val days = booleanArrayOf(true, false, true, false, false, false, false)
        val writes = listOf(
            ProtocolAdapter.encodePower(true), ProtocolAdapter.encodeSchedule(3, days, 600, 660, 20, 40)!!,
            ProtocolAdapter.encodeScheduleEnabled(3, true)!!, ProtocolAdapter.encodeDeleteSchedule(1)!!,
        )
        for (write in writes) {
            assertTrue(controller.manualWrite(write))
            idle(200)
            assertTrue(ProtocolAdapter.matchesCapturedEcho(write, lastNotification()))
        }
        assertTrue(board.power)
        assertTrue(controller.manualWrite(ProtocolAdapter.parseManualHex("55 10 07 05 01 00 1d")!!))
        idle(200)
        assertFalse(board.power)

        activity.readbacks.text = ""
        assertTrue(controller.requestScheduleSnapshot())
        idle(200)
        assertTrue(activity.readbacks.text.contains("Slot 3: on days 0x5 10:00–11:00 work 20s pause 40s"))
        assertTrue(activity.readbacks.text.contains("Slot 1: off days 0x0 00:00–00:00 work 0s pause 0s"))
    }

    @Test
    fun akV3LogsInThroughTheContinuationAndSwitches() {
        val board = AkStandIn(AK, "2468", AkFamilyAdapter.Revision.V3)
        launch(board)
        open(board, "2468")
        assertTrue(controller.isFamilyAuthenticated(AK))
        assertEquals(BleSessionPhase.SCHEDULES_READ, controller.sessionPhase())
        assertEquals(2, board.writes.count { it[0] == 0x8F.toByte() })

        assertTrue(controller.sendAkPower(AK, true)); idle(300)
        assertTrue(controller.sendAkFan(AK, true)); idle(300)
        assertEquals(0x0B, board.state)
        assertTrue(activity.readbacks.text.contains("flags PowerFlags(lock=false, lamp=false, demo=false, fan=true, on=true)"))

        assertTrue(controller.sendAkAromaFan(AK, true)); idle(300)
        assertEquals(3, board.slots[0][2].toInt())
        val desired = AkFamilyAdapter.AkSchedule(
            AkFamilyAdapter.Revision.V3, slot = 2, enabled = true, visible = true, weekdayMask = 0x41,
            startMinutes = 7 * 60, endMinutes = 9 * 60 + 30, grade = 3, customWork = 40, customPause = 80, customMode = true,
        )
        assertFalse(controller.sendAkSchedule(AK, desired.copy(aroma = 2)))
        assertTrue(controller.sendAkSchedule(AK, desired)); idle(300)
        assertTrue(activity.readbacks.text.contains("DeviceSchedule(slot=2, enabled=true, weekdayMask=65, startMinutes=420, endMinutes=570, workSeconds=40, pauseSeconds=80, grade=3)"))

        activity.readbacks.text = ""
        assertTrue(controller.refreshAkReadback(AK)); idle(300)
        assertTrue(activity.readbacks.text.contains("AK master control · 3.0 · power true"))
        assertTrue(activity.readbacks.text.contains("DeviceSchedule(slot=1, enabled=true"))

        val beats = board.writes.count { it.contentEquals(byteArrayOf(0x81.toByte())) }
        idle(10_000)
        assertEquals(beats + 2, board.writes.count { it.contentEquals(byteArrayOf(0x81.toByte())) })
    }

    @Test
    fun readingTheAkCharacteristicReturnsItsLastNotificationAsAReadback() {
        val board = AkStandIn(AK, "2468", AkFamilyAdapter.Revision.V3)
        launch(board)
        open(board, "2468")
        assertTrue(controller.sendAkPower(AK, true)); idle(300)
        activity.readbacks.text = ""
        controller.read(FamilyRouter.FFF6); idle(300)
        assertEquals("READ ${FamilyRouter.FFF6} status=0: 4D 09", activity.logView.text.lines().last { it.startsWith("READ") })
        assertTrue(activity.readbacks.text.contains("AK master control · 3.0 · power true"))
    }

    @Test
    fun akV2ReadsEverySlotThenItsLimits() {
        val board = AkStandIn(AK, "2468", AkFamilyAdapter.Revision.V2)
        launch(board)
        open(board, "2468")
        assertEquals(BleSessionPhase.READY, controller.sessionPhase())
        assertEquals(
            listOf("83 01", "83 02", "83 03", "83 04", "83 05", "84"),
            board.writes.map(ProtocolAdapter::hex).filter { it.startsWith("83") || it.startsWith("84") },
        )
        assertTrue(activity.readbacks.text.contains("AK custom limits"))
    }

    @Test
    fun gwLogsInReadsItsSettingsAndWrites() {
        val board = GwStandIn(GW, "1357")
        launch(board)
        open(board, "1357")
        assertEquals("Connected; GW PCB settings loaded", activity.statusLine.text.toString())
        assertTrue(activity.logView.text.contains("BLE phase READY"))

        assertTrue(controller.sendGwPower(GW, true)); idle(300)
        assertTrue(board.power)
        assertTrue(controller.sendGwScheduleEnabled(GW, 2, true)); idle(300)
        val single = GwFamilyAdapter.Task(true, 0x7F, 6 * 60, 9 * 60, 1, 3)
        assertFalse(controller.sendGwSchedule(GW, 1, single.copy(power = 4)))
        assertTrue(controller.sendGwSchedule(GW, 1, single)); idle(300)
        var report = DeviceReadback(BleFamily.GW, gwOrdinaryState = board.ordinary, gwSharedGear = board.ordinary.sharedGear)
        assertEquals(true, GwReadbackRules.taskMatches(report, 1, true, single))
        assertEquals(true, GwReadbackRules.taskMatches(report, 2, true, null))

        val gear = GwFamilyAdapter.SharedGear(45, 90, 5, 300, 5, 900)
        val batch = listOf(single.copy(enabled = false), board.ordinary.tasks[1].copy(startMinutes = 15 * 60))
        assertTrue(controller.sendGwTaskBatch(GW, batch, gear)); idle(300)
        report = DeviceReadback(BleFamily.GW, gwOrdinaryState = board.ordinary, gwSharedGear = board.ordinary.sharedGear)
        assertEquals(true, GwReadbackRules.taskMatches(report, 2, true, batch[1]))
        assertEquals(true, GwReadbackRules.gearMatches(report, gear))
        assertTrue(activity.readbacks.text.contains("tasks [Task(enabled=false, weekdayMask=127, startMinutes=360"))

        assertTrue(controller.refreshGwReadback(GW)); idle(300)
        assertEquals("0C 01 00 00", ProtocolAdapter.hex(board.writes.last()))
    }

    @Test
    fun aWrongPasswordIsRefusedAndAShortOneNeverSent() {
        val ak = AkStandIn(AK, "2468", AkFamilyAdapter.Revision.V3)
        val gw = GwStandIn(GW, "1357")
        launch(ak, gw)
        open(ak, "24")
        assertEquals("AK login not started: enter the 4-character device password", activity.statusLine.text.toString())
        assertTrue(ak.writes.isEmpty())
        open(ak, "1111")
        assertEquals("AK PCB declined login; re-enter its device password", activity.statusLine.text.toString())
        assertFalse(controller.isFamilyAuthenticated(AK))
        open(gw, "0000")
        assertEquals("GW authentication rejected", activity.statusLine.text.toString())
        assertEquals(BleSessionPhase.FAILED, controller.sessionPhase())
    }

    @Test
    fun aDroppedLinkReconnectsAndDisconnectStays() {
        val board = BestCoreStandIn(BEST)
        launch(board)
        open(board)
        board.drop()
        idle(100)
        assertEquals("Reconnecting in 2s (1/5)", activity.statusLine.text.toString())
        idle(3_000)
        assertEquals(BleSessionPhase.READY, controller.sessionPhase())
        assertTrue(controller.isConnectedTo(BEST))

        controller.disconnect()
        idle(5_000)
        assertEquals(BleSessionPhase.DISCONNECTED, controller.sessionPhase())
        assertFalse(controller.isConnectedTo(BEST))
        assertTrue(shadowOf(board.device).bluetoothGatts.all { shadowOf(it).isClosed })
    }

    private companion object {
        const val BEST = "00:00:5E:00:53:10"
        const val AK = "00:00:5E:00:53:20"
        const val GW = "00:00:5E:00:53:30"
    }
}
