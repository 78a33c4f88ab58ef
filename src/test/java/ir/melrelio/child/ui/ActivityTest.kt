/*
 * Drives the lock, cover and settings activities under Robolectric: when the lock may open, what
 * it shows, how the PIN and back key act, and which changes close it. Usage, keyguard and power
 * state are faked through shadows, and alerts go to a loopback HTTP server.
 */
package ir.melrelio.child.ui

import android.app.KeyguardManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import ir.melrelio.child.R
import ir.melrelio.child.data.*
import ir.melrelio.child.data.BlockReason.*
import ir.melrelio.child.net.GuardApi
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Adds one daily usage record with the given foreground time. It is stamped just before now, so it
 * falls inside UsageTracker's query from midnight; 42 minutes gives 2520000 ms.
 */
fun addUsageMinutes(minutes: Int) {
    val now = System.currentTimeMillis()
    val stats = UsageStatsBuilder.newBuilder().setPackageName("game").setFirstTimeStamp(now - 1).setLastTimeStamp(now)
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager::class.java))
        .addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats.setTotalTimeInForeground(minutes * 60_000L).build())
}

@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(intent: Intent) = Robolectric.buildActivity(LockActivity::class.java, intent).setup().get()

    /** Opens the lock as Android does after LockActivity.show. */
    private fun lock(reason: BlockReason) = LockActivity.show(app, reason).let { open(shadowOf(app).nextStartedActivity) }

    /**
     * Types the PIN, presses the parent button, and returns the field so the caller can see
     * whether it was cleared.
     */
    private fun enterPin(lock: LockActivity, pin: String) = lock.findViewById<TextView>(R.id.lockPin)!!.apply {
        text = pin
        lock.findViewById<TextView>(R.id.lockParent)!!.performClick()
    }

    /**
     * Runs the main looper's queued work, such as delivering a broadcast.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun showOpensTheLockOnlyWhileUnlocked() {
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        keyguard.setKeyguardLocked(true)
        LockActivity.show(app, APP_BLOCKED)
        keyguard.setKeyguardLocked(false)
        power.setIsScreenOn(false)
        LockActivity.show(app, APP_BLOCKED)
        // Neither the locked keyguard nor the off screen let show start anything.
        assertNull(shadowOf(app).nextStartedActivity)
        power.setIsScreenOn(true)
        assertFalse(lock(APP_BLOCKED).isFinishing)
        // A missing or unknown reason is DAILY_LIMIT, which closes while no global reason holds.
        assertTrue(open(Intent(app, LockActivity::class.java).putExtra(LockActivity.EXTRA_REASON, "BOGUS")).isFinishing)
        assertTrue(open(Intent(app, LockActivity::class.java)).isFinishing)
    }

    @Test
    fun lockShowsTodaysMinutes() {
        addUsageMinutes(42)
        assertEquals("42", lock(APP_BLOCKED).findViewById<TextView>(R.id.lockUsage)!!.text.toString())
    }

    @Test
    fun wrongPinClearsTheFieldAndAlertsTheParent() {
        val alerts = LinkedBlockingQueue<String>()
        // Port 0 takes any free port on loopback; the port is read back below for baseUrl.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/alerts") {
            alerts.add(it.requestBody.readBytes().decodeToString())
            it.sendResponseHeaders(204, -1)
            it.close()
        }
        server.start()
        GuardApi.baseUrl = "http://localhost:${server.address.port}"
        val lock = lock(APP_BLOCKED)
        Prefs.setPin("1234")
        assertEquals("", enterPin(lock, "0000").text.toString())
        // poll waits up to ten seconds for the server thread to record the posted body.
        assertEquals("WRONG_PASSWORD", JSONObject(alerts.poll(10, TimeUnit.SECONDS)!!).getString("type"))
        server.stop(0)
        // With the server stopped the connection is refused, and reportAlert turns that into false
        // rather than an exception.
        assertFalse(GuardApi.reportAlert("WRONG_PASSWORD", "nobody listens"))
    }

    @Test
    fun rightPinGrantsAccessAndOpensSettings() {
        val lock = lock(APP_BLOCKED)
        Prefs.setPin("1234")
        enterPin(lock, "1234")
        assertTrue(Prefs.hasParentAccess())
        assertEquals(MainActivity::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun backPressIsIgnored() {
        val lock = lock(APP_BLOCKED)
        // The press goes through the back dispatcher of AppCompatActivity, and the lock stays
        // open.
        @Suppress("DEPRECATION")
        lock.onBackPressed()
        assertFalse(lock.isFinishing)
    }

    @Test
    fun screenOffClosesTheLock() {
        val lock = lock(APP_BLOCKED)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertTrue(lock.isFinishing)
    }

    @Test
    fun lockClosesByTheRulesOfItsReason() {
        // Settings are written here before any activity opens, so Prefs is initialised first.
        Prefs.init(app)
        // With the schedule on and no hours, SCHEDULE stays in force, so a DAILY_LIMIT lock stays
        // open.
        Prefs.settings = GuardSettings(scheduleEnabled = true)
        val daily = lock(DAILY_LIMIT)
        assertFalse(daily.isFinishing)
        Prefs.settings = GuardSettings()
        LockActivity.reevaluate()
        assertTrue(daily.isFinishing)
        // With no global reason, DAILY_LIMIT and SCHEDULE locks close at once, and the others stay
        // open.
        for (reason in BlockReason.values()) {
            assertEquals(reason.name, reason == DAILY_LIMIT || reason == SCHEDULE, lock(reason).isFinishing)
        }
        // TAMPER is last in the enum, so the loop opened its lock last.
        val tamper = LockActivity.current!!
        Prefs.grantParentAccess(5)
        LockActivity.reevaluate()
        assertTrue(tamper.isFinishing)
        val blocked = lock(APP_BLOCKED)
        // hide runs off the main thread, and the lock finishes only once idle runs the main
        // looper.
        thread { LockActivity.hide() }.join()
        idle()
        assertTrue(blocked.isFinishing)
    }

    @Test
    fun coverUnlockHandsOnToTheSettings() {
        val cover = Robolectric.buildActivity(CoverUnlockActivity::class.java).setup().get()
        // The cover passes straight on to MainActivity, reusing it if it is already on top, and
        // then finishes.
        val next = shadowOf(cover).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, next.flags)
        assertTrue(cover.isFinishing)
    }

    @Test
    fun settingsSaveWhatTheParentEditsAndTheLockFollows() {
        Prefs.init(app)
        Prefs.setPin("1234")
        Prefs.settings = GuardSettings(scheduleEnabled = true)
        val lock = lock(SCHEDULE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // content holds the ScrollView, whose only child is the page.
        val page = (main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        val (pin, limit, box, host, save) = List(page.childCount) { page.getChildAt(it) }
        host as ViewGroup
        assertEquals(SchedulePolicy.dayKeys, List(host.childCount) { host.getChildAt(it).tag })
        val monday = host.findViewWithTag<ViewGroup>("mon")!!
        val rows = monday.findViewWithTag<ViewGroup>("windows")!!
        // Pressing Monday's third child twice leaves at least two rows. The press on the second
        // row's third child leaves one, and that row saves as 15:00 to 16:00.
        monday.getChildAt(2).performClick()
        monday.getChildAt(2).performClick()
        (rows.getChildAt(1) as ViewGroup).getChildAt(2).performClick()
        assertEquals(1, rows.childCount)
        (pin as TextView).text = "4321"
        (limit as TextView).text = "30"
        save.performClick()
        // The stored hours equal the normalized form, with an empty list for every other day.
        assertEquals(GuardSettings(30, true, SchedulePolicy.normalize(mapOf("mon" to listOf(TimeWindow("15:00", "16:00"))))), Prefs.settings)
        assertTrue(Prefs.checkPin("4321"))
        // An empty PIN keeps 4321, an empty limit becomes 0, and the box click turns the schedule
        // off.
        pin.text = ""
        limit.text = ""
        box.performClick()
        save.performClick()
        assertFalse(Prefs.settings.scheduleEnabled)
        assertTrue(Prefs.checkPin("4321"))
        // With no limit and no schedule, the SCHEDULE lock closes.
        assertTrue(lock.isFinishing)
    }
}
