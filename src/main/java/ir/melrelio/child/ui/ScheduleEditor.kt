/*
 * Builds an editable list of allowed time windows for each day inside host, and reads it back.
 * bind clears host and adds one vertical block per day in SchedulePolicy.dayKeys. Each block is
 * tagged with its day key and holds a child tagged "windows" with one row per window. read walks
 * that same structure by tags and child positions, so dayBlock, windowRow and read must stay in
 * step. Hours pass through SchedulePolicy.normalize in both directions, and time fields are filled
 * only through a 24-hour TimePickerDialog.
 */
package ir.melrelio.child.ui

import android.app.TimePickerDialog
import android.content.Context
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import ir.melrelio.child.R
import ir.melrelio.child.data.GuardSettings
import ir.melrelio.child.data.SchedulePolicy
import ir.melrelio.child.data.TimeWindow

class ScheduleEditor(
    private val context: Context,
    private val enabledBox: CheckBox,
    private val host: LinearLayout,
) {
    fun bind(settings: GuardSettings) {
        enabledBox.isChecked = settings.scheduleEnabled
        // Clearing first lets bind run repeatedly without duplicating blocks; a day absent from
        // the normalized map gets no rows.
        host.removeAllViews()
        val hours = SchedulePolicy.normalize(settings.allowedHours)
        for (day in SchedulePolicy.dayKeys) {
            host.addView(dayBlock(day, hours[day].orEmpty().toMutableList()))
        }
    }

    /**
     * Returns the checkbox state with windows keyed by day tag. Children that are not
     * LinearLayouts, or that lack a day tag or a windows child, are skipped.
     */
    fun read(): Pair<Boolean, Map<String, List<TimeWindow>>> {
        val windows = mutableMapOf<String, List<TimeWindow>>()
        for (i in 0 until host.childCount) {
            val block = host.getChildAt(i) as? LinearLayout ?: continue
            val day = block.tag as? String ?: continue
            val list = block.findViewWithTag<LinearLayout>("windows") ?: continue
            val items = mutableListOf<TimeWindow>()
            for (j in 0 until list.childCount) {
                val row = list.getChildAt(j) as? LinearLayout ?: continue
                // Positions 0 and 1 are the start and end fields that windowRow adds; if either is
                // missing, an empty string is kept, and the map still passes through normalize.
                val start = (row.getChildAt(0) as? EditText)?.text?.toString().orEmpty()
                val end = (row.getChildAt(1) as? EditText)?.text?.toString().orEmpty()
                items.add(TimeWindow(start, end))
            }
            windows[day] = items
        }
        return enabledBox.isChecked to SchedulePolicy.normalize(windows)
    }

    private fun dayBlock(day: String, windows: List<TimeWindow>): LinearLayout {
        val block = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // read identifies this block by its day-key tag.
            tag = day
            setPadding(0, dp(12), 0, dp(8))
        }
        val title = TextView(context).apply {
            text = SchedulePolicy.dayLabels[day] ?: day
            textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(context.getColor(R.color.text))
        }
        block.addView(title)

        val windowsHost = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // read finds this child by the "windows" tag, so renaming the tag on one side only
            // breaks reading.
            tag = "windows"
        }
        windows.forEach { windowsHost.addView(windowRow(windowsHost, it)) }
        block.addView(windowsHost)

        block.addView(Button(context).apply {
            text = "Add hours"
            setOnClickListener {
                // Each new row starts at 15:00 to 16:00.
                windowsHost.addView(windowRow(windowsHost, TimeWindow("15:00", "16:00")))
            }
        })
        return block
    }

    private fun windowRow(windowsHost: LinearLayout, window: TimeWindow): LinearLayout {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(4), 0, dp(4))
        }
        val start = timeField(window.start)
        val end = timeField(window.end)
        val remove = Button(context).apply {
            text = "Remove"
            // The row is removed by reference, so this works wherever the row currently sits.
            setOnClickListener { windowsHost.removeView(row) }
        }
        // Start and end split the width with weight 1, and Remove keeps its natural width; the
        // order start, end, Remove matches the indexes read uses.
        row.addView(start, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(end, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(8)
        })
        row.addView(remove, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(8)
        })
        return row
    }

    private fun timeField(value: String): EditText {
        return EditText(context).apply {
            setText(value)
            hint = "11:00"
            // The field cannot take focus, so no keyboard appears; a click opens the picker
            // instead.
            isFocusable = false
            isClickable = true
            setTextColor(context.getColor(R.color.text))
            setOnClickListener {
                // Unparsable text opens the picker at 9:00.
                val current = SchedulePolicy.parseMinutes(text.toString()) ?: 9 * 60
                // If "14:30" parses to 870 minutes, the picker opens at hour 14, minute 30. The
                // chosen time is written back from hour * 60 + minute.
                TimePickerDialog(
                    context,
                    { _, hour, minute -> setText(SchedulePolicy.formatMinutes(hour * 60 + minute)) },
                    current / 60,
                    current % 60,
                    true,
                ).show()
            }
        }
    }

    /** Density-independent pixels to whole pixels, truncated. */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
