/*
 * Keeps the guard's settings, PIN and parent-access expiry in one private preferences file. init
 * must run before any other member, because every read and write goes through the late-set handle.
 * Settings are stored as plain keys plus one JSON object of day windows.
 */
package ir.melrelio.child.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** The guard's state, in one SharedPreferences file. */
object Prefs {
    private lateinit var prefs: SharedPreferences

    /** Safe to call again, also with a new application. */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("guard", Context.MODE_PRIVATE)
    }

    var settings: GuardSettings
        get() {
            // Hours are stored as {"day":[["start","end"],...]}; with nothing saved, "{}" yields
            // an empty map.
            val hours = JSONObject(prefs.getString("hours", "{}")!!)
            return GuardSettings(
                prefs.getInt("limit", 0),
                prefs.getBoolean("scheduleEnabled", false),
                hours.keys().asSequence().associateWith { day ->
                    val list = hours.getJSONArray(day)
                    List(list.length()) { list.getJSONArray(it).let { pair -> TimeWindow(pair.getString(0), pair.getString(1)) } }
                },
            )
        }
        set(value) {
            val hours = value.allowedHours.mapValues { (_, list) -> JSONArray(list.map { JSONArray(listOf(it.start, it.end)) }) }
            prefs.edit().putInt("limit", value.dailyLimitMinutes).putBoolean("scheduleEnabled", value.scheduleEnabled)
                .putString("hours", JSONObject(hours).toString()).apply()
        }

    fun setPin(pin: String) = prefs.edit().putString("pin", pin).apply()

    /** False for an empty input and while no PIN is set. */
    fun checkPin(pin: String) = pin.isNotEmpty() && pin == prefs.getString("pin", null)

    /**
     * Long arithmetic keeps large grants from overflowing Int. A grant of 5 minutes sets the
     * expiry 300000 ms after now and replaces any earlier expiry.
     */
    fun grantParentAccess(minutes: Int) =
        prefs.edit().putLong("parentAccessUntil", System.currentTimeMillis() + minutes * 60_000L).apply()

    /**
     * A missing key reads as 0, so access stays off until it is first granted.
     */
    fun hasParentAccess() = System.currentTimeMillis() < prefs.getLong("parentAccessUntil", 0)

    /** The parent's PIN is what allows disabling the guard, so the grace lasts as the access does. */
    fun hasDisableGrace() = hasParentAccess()
}
