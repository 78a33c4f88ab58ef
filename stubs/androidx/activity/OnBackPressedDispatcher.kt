// Stand-ins for androidx.activity's OnBackPressedDispatcher and OnBackPressedCallback, which no
// reachable registry serves: the newest enabled callback takes a back press, else the fallback runs.
package androidx.activity

import android.app.Activity

abstract class OnBackPressedCallback(var isEnabled: Boolean) {
    abstract fun handleOnBackPressed()
}

class OnBackPressedDispatcher(private val fallback: Runnable) {
    private val callbacks = mutableListOf<OnBackPressedCallback>()

    /**
     * Unlike the library, which takes a LifecycleOwner and drops the callback once that owner is
     * destroyed, this ignores owner and keeps every callback for good.
     */
    fun addCallback(owner: Activity, callback: OnBackPressedCallback) {
        callbacks.add(callback)
    }

    fun onBackPressed() = callbacks.lastOrNull { it.isEnabled }?.handleOnBackPressed() ?: fallback.run()
}
