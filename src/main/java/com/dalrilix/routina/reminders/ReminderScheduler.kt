package com.dalrilix.routina.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

/**
 * Arms and cancels one AlarmManager alarm per scheduled dose.
 */
object ReminderScheduler {

    /** The Intent action the receiver listens for. Namespaced to avoid collisions. */
    const val ACTION_FIRE = "com.example.routina.reminders.FIRE"
    /**
     * These keys are read back by the receiver. Renaming them drops alarms already armed with the
     * old keys, because the extras no longer match.
     */
    const val EXTRA_ID = "dose_id"
    const val EXTRA_KIND = "dose_kind"
    const val TAG = "RoutinaReminders"

    private fun alarmManager(context: Context): AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * The same dose always yields an equal PendingIntent, so cancel reaches the alarm arm set.
     * FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private fun pendingIntent(context: Context, dose: ScheduledDose): PendingIntent {
        val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra(EXTRA_ID, dose.id)
            putExtra(EXTRA_KIND, dose.kind)
            // Without distinct data, two doses would get equal Intents and
            // PendingIntent equality would treat the second one as the same
            // alarm — re-arming one medicine would cancel another.
            data = Uri.parse("routina-reminder://${dose.kind}/${dose.id}")
        }
        return PendingIntent.getBroadcast(
            context,
            dose.requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** True if the device will fire an exact alarm rather than a batched one. */
    fun canScheduleExact(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            alarmManager(context).canScheduleExactAlarms()

    /**
     * Fires at [ScheduledDose.nextOccurrence], or cancels. Returns the trigger
     * time that was armed, if any.
     */
    fun arm(context: Context, dose: ScheduledDose, fromMillis: Long = System.currentTimeMillis()): Long? {
        // With no next occurrence, any alarm still armed for this dose is cancelled and null is
        // returned.
        val at = dose.nextOccurrence(fromMillis) ?: run {
            cancel(context, dose)
            return null
        }

        val pending = pendingIntent(context, dose)
        // Permission can be revoked between the check and the call, so a SecurityException reports
        // the dose as not armed.
        try {
            if (canScheduleExact(context)) {
                alarmManager(context).setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    at,
                    pending
                )
            } else {
                // Exact alarms are not permitted. We still fire, but inexact
                // alarms get batched and can land late — say so.
                Log.w(TAG, "exact alarms are not permitted; ${dose.name} will be batched and may be late")
                // The inexact alarm fires no earlier than at, but may be delayed.
                alarmManager(context).setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    at,
                    pending
                )
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "could not arm ${dose.name}", e)
            return null
        }
        return at
    }

    fun cancel(context: Context, dose: ScheduledDose) {
        alarmManager(context).cancel(pendingIntent(context, dose))
    }

    fun armAll(context: Context, doses: List<ScheduledDose>): Int {
        // One shared instant makes every dose's next occurrence come from the same now.
        val now = System.currentTimeMillis()
        // Doses that were cancelled or failed to arm are not counted.
        return doses.count { arm(context, it, now) != null }
    }

    fun cancelAll(context: Context, doses: List<ScheduledDose>) {
        doses.forEach { cancel(context, it) }
    }
}
