package com.dalrilix.routina.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Posts a dose's reminder when its alarm goes off.
 *
 * Rescheduling is delegated to [ReminderScheduler.arm] as the last act of this
 * receiver — an exact alarm fires once and does not repeat on its own.
 */
class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, since only the scheduler's fire action carries a dose to
        // look up.
        if (intent.action != ReminderScheduler.ACTION_FIRE) return
        // A fire Intent missing its id or kind cannot be matched to a dose, so it is dropped.
        val id = intent.getStringExtra(ReminderScheduler.EXTRA_ID) ?: return
        val kind = intent.getStringExtra(ReminderScheduler.EXTRA_KIND) ?: return

        // Look the dose up in the cached schedule instead of trusting what the
        // Intent carried at arming time; it may have been removed since.
        val dose = ReminderStore.load(context).firstOrNull { it.id == id && it.kind == kind }

        // A removed dose is neither shown nor re-armed, so its chain of alarms ends here.
        if (dose == null) {
            Log.i(ReminderScheduler.TAG, "alarm fired for a dose that is no longer scheduled ($kind:$id)")
            return
        }

        ReminderNotifications.show(context, dose)

        // Re-arm the next occurrence of this specific dose.
        val next = ReminderScheduler.arm(context, dose)
        Log.i(ReminderScheduler.TAG, "reminded ${dose.name}; next at ${next ?: "never"}")
    }
}
