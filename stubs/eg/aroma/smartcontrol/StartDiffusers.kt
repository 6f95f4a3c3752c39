package eg.aroma.smartcontrol

import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start with stand-ins, not with boards: runs MainActivity under Robolectric with a Best Core,
 * an AK V3 and a GW stand-in in range, then for each types its password, taps its row and prints
 * what the screen shows. Run it with `mvn -q test -Dtest=StartDiffusers`; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartDiffusers {
    @Test
    fun start() {
        val boards = listOf(
            BestCoreStandIn("00:00:5E:00:53:10") to "",
            AkStandIn("00:00:5E:00:53:20", "2468", AkFamilyAdapter.Revision.V3) to "2468",
            GwStandIn("00:00:5E:00:53:30", "1357") to "1357",
        )
        DiffuserStandIn.inRange(*boards.map { it.first }.toTypedArray())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(2))
        println("== Scan\n${activity.statusLine.text}\n${screenRows(activity)}")
        for ((board, password) in boards) {
            activity.password.setText(password)
            rowOf(activity, board.address).performClick()
            looper.idleFor(Duration.ofSeconds(3))
            println("== ${board::class.simpleName} ${board.address}\nStatus: ${activity.statusLine.text}\n${screenRows(activity)}")
            println("Readbacks:\n${activity.readbacks.text}")
            activity.readbacks.text = ""
        }
        activity.controller.close()
    }

    private fun rows(activity: MainActivity) = (0 until activity.rows.childCount).map { activity.rows.getChildAt(it) as TextView }
    private fun screenRows(activity: MainActivity) = rows(activity).joinToString("\n") { "Row: ${it.text}" }
    private fun rowOf(activity: MainActivity, address: String) = rows(activity).first { it.text.contains(DiscoveryRules.shortId(address)) }
}
