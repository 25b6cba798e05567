/*
 * Posts one high-priority reminder notification per dose on a dedicated channel. `show` first
 * ensures the channel exists, then returns without posting if notifications are off for the app.
 * Otherwise it posts a notification that opens `MainActivity` on the reminders link when tapped.
 * Both the tap `PendingIntent` and the notification id come from `dose.requestCode`, which keeps
 * each dose's notification separate.
 */
package com.dalrilix.routina.reminders

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dalrilix.routina.MainActivity
import com.dalrilix.routina.R
import com.dalrilix.routina.widgets.common.WidgetLinks

/**
 * Builds and posts the "time for your medicine" notification, on its own channel.
 */
object ReminderNotifications {
    /**
     * Renaming this id creates a new channel, and settings the user gave the old one do not carry
     * over.
     */
    const val CHANNEL_ID = "routina-medicines"
    private const val CHANNEL_NAME = "Medicine reminders"

    /**
     * Re-creating a channel id that already exists does not reset the importance the user chose,
     * so changes to `IMPORTANCE_HIGH` here reach only new installs.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "When a medicine or supplement you take is due."
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)
    }

    /** False only when notifications are turned off for the app. */
    fun permitted(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun show(context: Context, dose: ScheduledDose) {
        // On Android 8 and later, a notification posted to a channel that does not exist is not
        // shown, so the channel is created before every post.
        ensureChannel(context)
        if (!permitted(context)) return

        // Tapping opens the reminders screen.
        val open = Intent(
            Intent.ACTION_VIEW,
            WidgetLinks.uri("/reminders"),
            context,
            MainActivity::class.java
        ).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP) }

        // The `Intent` is the same for every dose, so the request code is what keeps one dose's
        // tap action from replacing another's.
        val content = PendingIntent.getActivity(
            context,
            dose.requestCode,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The text joins the non-null parts: detail "10 mg" and at "08:00" give "10 mg · 08:00".
        // If both are null, the joined string is empty and "due now" is used.
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_routina)
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .setContentTitle(dose.name)
            .setContentText(
                listOfNotNull(dose.detail, dose.at).joinToString(" · ").ifBlank { "due now" }
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(content)
            .setAutoCancel(true)
            .build()

        // One id per dose, so two medicines due at the same time are two
        // notifications, and a reminder for one never overwrites another.
        NotificationManagerCompat.from(context).notify(dose.requestCode, notification)
    }
}
