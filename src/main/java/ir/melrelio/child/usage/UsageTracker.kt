/*
 * Sums today's foreground time of every app from the system usage statistics, counting from local
 * midnight in the device's zone.
 */
package ir.melrelio.child.usage

import android.app.usage.UsageStatsManager
import android.content.Context
import java.time.LocalDate
import java.time.ZoneId

object UsageTracker {
    class Snapshot(val totalMinutes: Int)

    /** Today's foreground time of all apps, from local midnight to now, in whole minutes. */
    fun snapshot(context: Context): Snapshot {
        val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val stats = context.getSystemService(UsageStatsManager::class.java)!!
            .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, midnight, System.currentTimeMillis())
        /**
         * Integer division truncates, so 119999 ms of use counts as 1 minute.
         */
        return Snapshot((stats.sumOf { it.totalTimeInForeground } / 60_000).toInt())
    }
}
