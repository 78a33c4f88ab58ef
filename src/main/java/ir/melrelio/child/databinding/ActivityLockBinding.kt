/*
 * Finds the lock screen's usage label, PIN field and parent button once in the inflated
 * activity_lock layout; a missing id fails at construction.
 */
package ir.melrelio.child.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import ir.melrelio.child.R

/** The view binding of activity_lock.xml, written by hand. */
class ActivityLockBinding private constructor(val root: View) {
    val lockUsage: TextView = root.findViewById(R.id.lockUsage)!!
    val lockPin: EditText = root.findViewById(R.id.lockPin)!!
    val lockParent: Button = root.findViewById(R.id.lockParent)!!

    companion object {
        /**
         * The layout is inflated with no parent, so the root's layout attributes are not applied.
         */
        fun inflate(inflater: LayoutInflater) = ActivityLockBinding(inflater.inflate(R.layout.activity_lock, null))
    }
}
