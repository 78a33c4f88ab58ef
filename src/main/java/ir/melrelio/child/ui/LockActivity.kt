/*
 * Shows a full-screen lock that blocks the device while the policy requires it. LockActivity.show
 * starts it, or hands a new BlockReason to the running instance. The companion's current reference
 * lets hide and reevaluate reach that instance from other threads. Every entry path first checks
 * that the screen is on and the keyguard is unlocked, and finishes otherwise; a screen-off
 * broadcast also closes it. A correct parent PIN grants parent access and opens MainActivity,
 * while a wrong one clears the field and sends an alert in the background. maybeDismiss closes the
 * lock once the policy no longer applies.
 */
package ir.melrelio.child.ui

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import ir.melrelio.child.data.BlockReason
import ir.melrelio.child.data.PolicyEngine
import ir.melrelio.child.data.Prefs
import ir.melrelio.child.databinding.ActivityLockBinding
import ir.melrelio.child.net.GuardApi
import ir.melrelio.child.usage.UsageTracker
import kotlin.concurrent.thread

/** Full-screen lock shown when the policy blocks use; the parent PIN unlocks it. */
class LockActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLockBinding
    /**
     * Stays DAILY_LIMIT until an intent supplies a valid reason name.
     */
    private var reason: BlockReason = BlockReason.DAILY_LIMIT

    /**
     * Finishing on screen-off means no lock instance is left behind the keyguard.
     */
    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_OFF) finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        // On API 27 and later, the activity is explicitly kept from appearing over the keyguard or
        // waking the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        }
        // Returning before inflating leaves binding uninitialized and the receiver unregistered;
        // refreshUsage checks for binding, and the runCatching in onDestroy absorbs the
        // unregister.
        if (!isDeviceUnlocked(this)) {
            finish()
            return
        }
        binding = ActivityLockBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // valueOf throws on an unknown name such as "FOO", and runCatching turns that into
        // DAILY_LIMIT.
        reason = runCatching {
            BlockReason.valueOf(intent.getStringExtra(EXTRA_REASON) ?: BlockReason.DAILY_LIMIT.name)
        }.getOrDefault(BlockReason.DAILY_LIMIT)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { /* ignore while locked */ }
        })

        binding.lockParent.setOnClickListener { submitPin() }
        binding.lockPin.setOnEditorActionListener { _, _, _ ->
            submitPin()
            true
        }

        // Set only after the views exist, so hide and reevaluate can reach a fully built instance.
        current = this
        refreshUsage()

        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenOffReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(screenOffReceiver, filter)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Unlike onCreate, a missing or invalid extra keeps the previous reason instead of
        // resetting it to DAILY_LIMIT.
        setIntent(intent)
        if (!isDeviceUnlocked(this)) {
            finish()
            return
        }
        reason = runCatching {
            BlockReason.valueOf(intent.getStringExtra(EXTRA_REASON) ?: reason.name)
        }.getOrDefault(reason)
        refreshUsage()
    }

    override fun onResume() {
        super.onResume()
        if (!isDeviceUnlocked(this)) {
            finish()
            return
        }
        refreshUsage()
        // Re-checking on resume means a lock whose limit has lifted closes as soon as it comes
        // back to the front.
        maybeDismiss()
    }

    override fun onDestroy() {
        runCatching { unregisterReceiver(screenOffReceiver) }
        // This identity check keeps a newer instance that has already replaced current from being
        // cleared.
        if (current === this) current = null
        super.onDestroy()
    }

    private fun submitPin() {
        val pin = binding.lockPin.text.toString()
        if (Prefs.checkPin(pin)) {
            // Access is granted before MainActivity opens; NEW_TASK is added to the launch, and
            // the lock then finishes itself.
            Prefs.grantParentAccess(5)
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        } else {
            binding.lockPin.text?.clear()
            // The alert is sent off the UI thread, and its result is ignored.
            thread {
                GuardApi.reportAlert("WRONG_PASSWORD", "Wrong PIN on lock screen")
            }
        }
    }

    private fun refreshUsage() {
        if (!::binding.isInitialized) return
        // Any failure while reading usage shows 0 instead of crashing.
        val minutes = runCatching { UsageTracker.snapshot(this).totalMinutes }.getOrDefault(0)
        binding.lockUsage.text = minutes.toString()
    }

    private fun maybeDismiss() {
        // APP_BLOCKED and APP_LIMIT locks are never dismissed here. TAMPER is dismissed only by
        // the grace check below, and every other reason closes once globalLockReason returns null.
        if (PolicyEngine.globalLockReason(this) == null &&
            reason != BlockReason.TAMPER &&
            reason != BlockReason.APP_BLOCKED &&
            reason != BlockReason.APP_LIMIT
        ) {
            finish()
        }
        // This condition applies only to TAMPER, which the first one excludes, so finish runs at
        // most once per call.
        if (Prefs.hasDisableGrace() && reason == BlockReason.TAMPER) {
            finish()
        }
    }

    companion object {
        const val EXTRA_REASON = "reason"

        /**
         * Volatile because hide and reevaluate may read it from other threads; the finish itself
         * is posted back with runOnUiThread.
         */
        @Volatile
        var current: LockActivity? = null

        /** True when the screen is on and the keyguard is not locked. */
        fun isDeviceUnlocked(context: Context): Boolean {
            // A missing PowerManager counts as locked. A missing KeyguardManager counts as
            // unlocked once the screen is interactive.
            val power = context.getSystemService(PowerManager::class.java) ?: return false
            if (!power.isInteractive) return false
            val keyguard = context.getSystemService(KeyguardManager::class.java) ?: return true
            return !keyguard.isKeyguardLocked
        }

        /**
         * Nothing starts while the device is locked. NEW_TASK allows a non-activity context, and
         * CLEAR_TOP with SINGLE_TOP sends a repeat call to onNewIntent.
         */
        fun show(context: Context, reason: BlockReason) {
            if (!isDeviceUnlocked(context)) return
            context.startActivity(
                Intent(context, LockActivity::class.java)
                    .putExtra(EXTRA_REASON, reason.name)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    ),
            )
        }

        fun hide() {
            val act = current ?: return
            act.runOnUiThread { act.finish() }
        }

        /**
         * Device state may have changed since current was set, so it is checked again on the UI
         * thread before the policy is.
         */
        fun reevaluate() {
            val act = current ?: return
            act.runOnUiThread {
                if (!isDeviceUnlocked(act)) {
                    act.finish()
                } else {
                    act.maybeDismiss()
                }
            }
        }
    }
}
