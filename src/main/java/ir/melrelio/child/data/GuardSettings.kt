package ir.melrelio.child.data

/** An allowed span of a day; times are "HH:mm". */
data class TimeWindow(val start: String, val end: String)

/** A daily limit of 0 means no limit; [allowedHours] maps day keys to their windows. */
data class GuardSettings(
    val dailyLimitMinutes: Int = 0,
    val scheduleEnabled: Boolean = false,
    val allowedHours: Map<String, List<TimeWindow>> = emptyMap(),
)
