/*
 * Turns the parent's day windows into minutes of the day, checks a moment against them, and
 * rewrites them in one canonical form. Times that fail to parse, and windows that don't end after
 * they start, are dropped quietly rather than rejected.
 */
package ir.melrelio.child.data

import java.time.LocalDateTime
import java.util.Locale

/** The allowed hours of each day of the week, which starts on Saturday. */
object SchedulePolicy {
    /**
     * The order matters: isAllowed indexes this list by day of week, and normalize emits its keys
     * in this order.
     */
    val dayKeys = listOf("sat", "sun", "mon", "tue", "wed", "thu", "fri")
    val dayLabels = dayKeys.zip(listOf("Saturday", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday")).toMap()

    /** "H:mm" or "HH:mm" as minutes since midnight, or null. */
    fun parseMinutes(text: String) = Regex("([01]?\\d|2[0-3]):([0-5]\\d)").matchEntire(text)?.destructured
        ?.let { (hour, minute) -> hour.toInt() * 60 + minute.toInt() }

    /** "HH:mm" in ASCII digits whatever the locale. */
    fun formatMinutes(minutes: Int) = "%02d:%02d".format(Locale.ROOT, minutes / 60, minutes % 60)

    /** The windows whose times both parse and whose end is after their start, in minutes. */
    private fun spans(windows: List<TimeWindow>?) = windows.orEmpty().mapNotNull { window ->
        val start = parseMinutes(window.start) ?: return@mapNotNull null
        // A window that crosses midnight, such as 22:00 to 02:00, is dropped, and so is an empty
        // one, such as 10:00 to 10:00.
        parseMinutes(window.end)?.takeIf { it > start }?.let { start to it }
    }

    /** One entry per day key, holding its valid windows as formatMinutes writes them, sorted, once each. */
    fun normalize(hours: Map<String, List<TimeWindow>>) = dayKeys.associateWith { day ->
        spans(hours[day]).map { TimeWindow(formatMinutes(it.first), formatMinutes(it.second)) }.distinct().sortedBy { it.start }
    }

    /** Whether [at] lies in a window of its own day, start inclusive and end exclusive. */
    fun isAllowed(hours: Map<String, List<TimeWindow>>, at: LocalDateTime): Boolean {
        // At 09:30 this is 570. Saturday (6) maps to (6+1)%7 = 0, "sat", and Sunday (7) maps to 1,
        // "sun".
        val minute = at.hour * 60 + at.minute
        // DayOfWeek counts Monday as 1 and Sunday as 7; dayKeys start on Saturday.
        return spans(hours[dayKeys[(at.dayOfWeek.value + 1) % 7]]).any { minute >= it.first && minute < it.second }
    }
}
