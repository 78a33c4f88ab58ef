/*
 * Builds the parent's settings page in code and fills it from the stored settings. On Save it
 * writes the PIN and the settings, then has any open lock checked again. The page's children are
 * added in a fixed order that the tests rely on.
 */
package ir.melrelio.child.ui

import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import ir.melrelio.child.data.GuardSettings
import ir.melrelio.child.data.Prefs

/** The parent's settings, built in code like ScheduleEditor's views. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before Prefs.settings is read on the next line.
        Prefs.init(this)
        val settings = Prefs.settings
        val pin = EditText(this).apply {
            hint = "New PIN"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        val limit = EditText(this).apply {
            hint = "Daily limit (minutes)"
            inputType = InputType.TYPE_CLASS_NUMBER
            // A limit of 0 means no limit, so the field is left empty and shows its hint.
            if (settings.dailyLimitMinutes > 0) setText(settings.dailyLimitMinutes.toString())
        }
        val enabledBox = CheckBox(this).apply { text = "Allowed hours only" }
        val dayHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val editor = ScheduleEditor(this, enabledBox, dayHost).apply { bind(settings) }
        val save = Button(this).apply {
            text = "Save"
            setOnClickListener {
                // An empty field keeps the PIN that is set.
                pin.text.toString().takeIf { it.isNotEmpty() }?.let(Prefs::setPin)
                val (enabled, hours) = editor.read()
                // An empty or unparsable limit becomes 0, meaning no limit. The schedule flag and
                // hours are taken from the editor as read.
                Prefs.settings = GuardSettings(limit.text.toString().toIntOrNull() ?: 0, enabled, hours)
                // This lets an open lock close at once if the new settings lift its reason.
                LockActivity.reevaluate()
            }
        }
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        listOf(pin, limit, enabledBox, dayHost, save).forEach(page::addView)
        setContentView(ScrollView(this).apply { addView(page) })
    }
}
