/*
 * Fetches the reminder schedule from the server and reconciles on-device alarms with it. On
 * success, the stored list is diffed against the fresh one by a kind:id key, vanished reminders
 * are cancelled, and the fresh list is saved and armed. Other results map to WorkManager outcomes;
 * a revoked token clears everything. ReminderStore is the state shared between runs, and it must
 * be read before it is overwritten. The companion enqueues a unique 12-hour periodic sync and a
 * unique one-shot sync, both gated on a connected network.
 */
package com.dalrilix.routina.reminders

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.dalrilix.routina.net.QuickApiClient
import com.dalrilix.routina.net.QuickResult
import com.dalrilix.routina.reminders.ReminderScheduler.TAG as LOG_TAG
import java.util.concurrent.TimeUnit

/**
 * Pulls the reminder schedule, cancels doses that disappeared, and (re)arms
 * on-device alarms.
 */
class ReminderSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext

        return when (val result = QuickApiClient.getReminders(context)) {
            is QuickResult.Success -> {
                val fresh = result.data
                // Must be read before the save below overwrites the store, or there would be
                // nothing to diff against and stale alarms would stay armed.
                val previous = ReminderStore.load(context)

                // Cancel doses that disappeared since the last sync.
                val freshKeys = fresh.map { "${it.kind}:${it.id}" }.toSet()
                // Keys combine kind and id, so an entry differs from one with the same id under
                // another kind; e.g. a stored "med:4" absent from the fresh keys is cancelled.
                val removed = previous.filter { "${it.kind}:${it.id}" !in freshKeys }
                ReminderScheduler.cancelAll(context, removed)

                ReminderStore.save(context, fresh, System.currentTimeMillis())
                // The returned count of armed reminders is only used in the log line below.
                val armed = ReminderScheduler.armAll(context, fresh)
                Log.i(LOG_TAG, "schedule: ${fresh.size} reminders, $armed armed, ${removed.size} cancelled")

                // These permission checks only log warnings; the run still reports success.
                if (!ReminderNotifications.permitted(context)) {
                    Log.w(LOG_TAG, "alarms are armed but notifications are not permitted")
                }
                if (!ReminderScheduler.canScheduleExact(context)) {
                    Log.w(LOG_TAG, "exact alarms are not permitted; reminders may arrive late")
                }
                Result.success()
            }

            // Not linked to an account yet; nothing to do in the background.
            is QuickResult.LoggedOut -> {
                Log.w(LOG_TAG, "no device token; not linked to an account yet")
                Result.success()
            }

            // Token revoked server-side: cancel and forget every armed reminder.
            is QuickResult.Unauthorized -> {
                Log.w(LOG_TAG, "device token revoked; cancelling reminders")
                // Loads the stored list before clearing it, since clearing first would leave
                // nothing to cancel.
                ReminderScheduler.cancelAll(context, ReminderStore.load(context))
                ReminderStore.clear(context)
                Result.success()
            }

            // An old token that predates the reminders scope.
            is QuickResult.ScopeMissing -> {
                Log.i(LOG_TAG, "token predates the reminders scope; waiting for a re-register")
                Result.success()
            }

            is QuickResult.Offline -> {
                Log.i(LOG_TAG, "offline; keeping the cached schedule")
                // Unlike Error, this retries without any attempt limit.
                Result.retry()
            }

            is QuickResult.Error -> {
                Log.e(LOG_TAG, "could not read the schedule: ${result.message}")
                // runAttemptCount is 0 on the first run, so counts 0, 1 and 2 retry and the fourth
                // run (count 3) fails.
                if (runAttemptCount < 3) Result.retry() else Result.failure()
            }
        }
    }

    companion object {
        private const val PERIODIC_NAME = "routina-reminders-periodic"
        private const val ONE_SHOT_NAME = "routina-reminders-now"

        /** Keep a periodic sync scheduled. Idempotent - `KEEP` leaves an existing one alone. */
        fun ensurePeriodic(context: Context) {
            // Runs about every 12 hours, and only while a network connection is available.
            val request = PeriodicWorkRequestBuilder<ReminderSyncWorker>(12, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            // With KEEP, an already scheduled periodic sync under this name is left in place
            // rather than restarted.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /** Enqueue an immediate sync, run once the network is available. */
        fun runNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<ReminderSyncWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            // REPLACE: a new request supersedes one still queued.
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_SHOT_NAME,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
