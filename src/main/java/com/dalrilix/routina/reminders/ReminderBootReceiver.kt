package com.dalrilix.routina.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Re-arms the alarms that a reboot or an app update cleared, from the
 * schedule already cached on the device, then asks the sync worker to refresh it.
 */
class ReminderBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Some devices send this quick-boot action instead of BOOT_COMPLETED.
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                val doses = ReminderStore.load(context)
                // Counts only the doses that got an alarm. Doses with no next occurrence are
                // cancelled instead.
                val armed = ReminderScheduler.armAll(context, doses)
                Log.i(ReminderScheduler.TAG, "after ${intent.action}: re-armed $armed of ${doses.size} from cache")

                // The cache is re-armed first, so reminders are armed before the refresh runs.
                ReminderSyncWorker.runNow(context)
            }
        }
    }
}
