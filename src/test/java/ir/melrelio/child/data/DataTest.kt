/*
 * Checks the data layer under Robolectric: normalizing windows, the PIN check, the day and hour
 * rules of the schedule, and the order in which the lock reasons apply.
 */
package ir.melrelio.child.data

import ir.melrelio.child.ui.addUsageMinutes
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDateTime
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val app = RuntimeEnvironment.getApplication().also(Prefs::init)

    @Test
    fun normalizeKeepsValidWindowsSortedOnce() {
        // Under a Persian default locale, formatMinutes must still give ASCII digits for the
        // assert below to match.
        Locale.setDefault(Locale("fa"))
        // Each of these is dropped: an empty start, a one-digit minute, an hour of 24, and an end
        // equal to its start.
        val bad = listOf(TimeWindow("", "10:00"), TimeWindow("9:5", "10:00"), TimeWindow("23:00", "24:00"), TimeWindow("10:00", "10:00"))
        val good = listOf(TimeWindow("14:00", "15:00"), TimeWindow("9:05", "10:00"), TimeWindow("14:00", "15:00"))
        // "xyz" is not a day key, so normalize ignores it. The duplicate 14:00 window is kept
        // once, and "9:05" becomes "09:05" and sorts first.
        val hours = SchedulePolicy.normalize(mapOf("mon" to bad + good, "xyz" to good))
        assertEquals(SchedulePolicy.dayKeys, hours.keys.toList())
        assertEquals(listOf(TimeWindow("09:05", "10:00"), TimeWindow("14:00", "15:00")), hours["mon"])
        assertEquals(emptyList<TimeWindow>(), hours["sat"])
    }

    @Test
    fun pinMatchesOnlyTheOneSet() {
        assertFalse(Prefs.checkPin(""))
        assertFalse(Prefs.checkPin("1234"))
        Prefs.setPin("1234")
        assertFalse(Prefs.checkPin(""))
        assertFalse(Prefs.checkPin("4321"))
        assertTrue(Prefs.checkPin("1234"))
    }

    @Test
    fun scheduleAllowsOnlyTheWindowsOfTheDay() {
        val hours = mapOf("mon" to listOf(TimeWindow("09:00", "10:00")))
        val monday = LocalDateTime.of(2026, 12, 14, 9, 0)
        assertTrue(SchedulePolicy.isAllowed(hours, monday))
        assertFalse(SchedulePolicy.isAllowed(hours, monday.minusMinutes(1)))
        // 10:00 is the exclusive end. The next day, a Tuesday, has no windows, so it is never
        // allowed.
        assertFalse(SchedulePolicy.isAllowed(hours, monday.withHour(10)))
        assertFalse(SchedulePolicy.isAllowed(hours, monday.plusDays(1)))
    }

    @Test
    fun globalLockReasonFollowsLimitScheduleAndParentAccess() {
        addUsageMinutes(40)
        Prefs.settings = GuardSettings(30, true)
        assertEquals(BlockReason.DAILY_LIMIT, PolicyEngine.globalLockReason(app))
        Prefs.settings = GuardSettings(60, true)
        // 40 minutes don't reach a limit of 60, and the schedule is on with no hours, so no moment
        // is allowed.
        assertEquals(BlockReason.SCHEDULE, PolicyEngine.globalLockReason(app))
        Prefs.settings = GuardSettings(0, false)
        assertNull(PolicyEngine.globalLockReason(app))
        Prefs.settings = GuardSettings(30, true)
        Prefs.grantParentAccess(5)
        assertNull(PolicyEngine.globalLockReason(app))
    }
}
