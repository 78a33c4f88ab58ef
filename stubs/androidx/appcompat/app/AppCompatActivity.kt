// Stand-in for androidx.appcompat's AppCompatActivity, which no reachable registry serves: an
// Activity whose back press goes through its OnBackPressedDispatcher.
package androidx.appcompat.app

import android.app.Activity
import androidx.activity.OnBackPressedDispatcher

/**
 * Only back dispatch is imitated. Unlike the library class, this is a plain Activity with no
 * lifecycle owner, action bar or AppCompat theming.
 */
open class AppCompatActivity : Activity() {
    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()
}
