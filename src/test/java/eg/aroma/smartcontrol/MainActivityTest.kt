/*
 * Robolectric tests of MainActivity start-up and of the lotus animation view. With Bluetooth on
 * and permissions granted through DiffuserStandIn.inRange, the activity runs its lotus timeline
 * and starts exactly one BLE scan. With Bluetooth on but nothing granted, it requests scan and
 * fine-location permission and does not scan. A third test renders LotusWireframeView into bitmaps
 * and checks that its drawn pixel count grows with the timeline.
 */
package eg.aroma.smartcontrol

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the scanner shadow of the current test's application.
     */
    private val scanner get() = shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner)

    @Test
    fun launchWithPermissionShowsTheLotusAndScans() {
        // Called with no boards, this only enables Bluetooth and grants the permissions; nothing
        // is advertised.
        DiffuserStandIn.inRange()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling 2100 ms runs past the animation's end; the test expects timelineMs to stop at
        // 2000 rather than follow the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100))
        assertEquals(2_000, activity.lotus.timelineMs)
        assertEquals(1, scanner.scanCallbacks.size)
        assertEquals(BleSessionPhase.SCANNING, activity.controller.sessionPhase())
    }

    @Test
    fun launchWithoutPermissionAsksAndDoesNotScan() {
        // Bluetooth is enabled but no permission is granted, so start-up has to take the request
        // path.
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in request.requestedPermissions)
        // Without neverForLocation a scan from SDK 31 on delivers nothing unless fine location is granted.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    /**
     * Native graphics mode makes Robolectric really rasterise, so the bitmap pixels reflect what
     * the view drew.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun lotusDrawsNothingAtStartAndEveryPetalAtTheEnd() {
        // layout gives the view the bitmap's 607×375 size; without it, the view would draw into a
        // zero-sized area.
        val view = LotusWireframeView(app).apply { layout(0, 0, 607, 375) }
        fun drawn(timeline: Int): Int {
            view.timelineMs = timeline
            val bitmap = Bitmap.createBitmap(607, 375, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val pixels = IntArray(607 * 375).also { bitmap.getPixels(it, 0, 607, 0, 0, 607, 375) }
            // Counts non-transparent pixels, since a fresh ARGB_8888 bitmap starts with every
            // pixel 0.
            return pixels.count { it != 0 }
        }
        assertEquals(0, drawn(0))
        val half = drawn(700)
        val full = drawn(2_000)
        // At 700 ms, part of the flower is drawn: more than nothing but fewer pixels than at 2000
        // ms.
        assertTrue(half in 1 until full)
    }
}
