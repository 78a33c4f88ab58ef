/*
 * Decides whether the whole device is locked now: unexpired parent access clears every reason,
 * then the daily limit is checked before the schedule.
 */
package ir.melrelio.child.data

import android.content.Context
import ir.melrelio.child.usage.UsageTracker
import java.time.LocalDateTime

object PolicyEngine {
    /** The reason that locks the whole device now, or null; none while the parent has access. */
    fun globalLockReason(context: Context): BlockReason? {
        if (Prefs.hasParentAccess()) return null
        val settings = Prefs.settings
        val limit = settings.dailyLimitMinutes
        // A limit of 30 with 40 minutes used gives DAILY_LIMIT before the schedule is looked at.
        if (limit > 0 && UsageTracker.snapshot(context).totalMinutes >= limit) return BlockReason.DAILY_LIMIT
        if (settings.scheduleEnabled && !SchedulePolicy.isAllowed(settings.allowedHours, LocalDateTime.now())) {
            return BlockReason.SCHEDULE
        }
        return null
    }
}
