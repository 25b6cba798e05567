/*
 * Runs one Health Connect sync per WorkManager execution and turns its outcome into a stored
 * status string and a WorkManager Result. doWork calls HealthConnectSync.sync, logs under TAG,
 * records a status through HealthSyncState.record, and then returns success, retry or failure.
 * Only the Offline and Failed outcomes ask WorkManager for another run. The companion enqueues the
 * same worker in two ways: a six-hour periodic job and an immediate one-shot job. Each uses its
 * own unique name, so neither enqueue call cancels the other's work.
 */
package com.dalrilix.routina.health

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
import java.util.concurrent.TimeUnit

/**
 * Background Health Connect sync: runs [HealthConnectSync], records the outcome in
 * [HealthSyncState], and retries when offline or after a failure (up to three attempts).
 */
class HealthSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Every outcome branch records a status before it returns, so a status is written on each run,
     * including runs that will be retried.
     */
    override suspend fun doWork(): Result {
        val outcome = HealthConnectSync.sync(applicationContext)

        return when (outcome) {
            is HealthConnectSync.Outcome.Synced -> {
                // A sync that read no points records nothing_to_send rather than synced, which
                // keeps an empty window apart from a successful upload.
                if (outcome.points == 0) {
                    Log.i(TAG, "read Health Connect and found nothing to send in the window")
                    HealthSyncState.record(applicationContext, "nothing_to_send")
                } else {
                    Log.i(
                        TAG,
                        "sent ${outcome.points} points, server inserted ${outcome.inserted}, " +
                            "skipped ${outcome.skipped}, dropped ${outcome.dropped}",
                    )
                    // The summary is set only when the server dropped readings, with a plural
                    // form: dropped 1 gives "1 reading could not be used" and dropped 3 gives "3
                    // readings could not be used". Otherwise it is null.
                    val summary = if (outcome.dropped > 0) {
                        "${outcome.dropped} reading${if (outcome.dropped == 1) "" else "s"} " +
                            "could not be used"
                    } else {
                        null
                    }
                    // The count passed is inserted plus skipped, so 5 inserted and 2 skipped
                    // records 7. Dropped points are not counted.
                    HealthSyncState.record(
                        applicationContext,
                        "synced",
                        summary,
                        outcome.inserted + outcome.skipped,
                    )
                }
                Result.success()
            }

            is HealthConnectSync.Outcome.Unavailable -> {
                Log.w(TAG, "Health Connect is unavailable on this device")
                HealthSyncState.record(applicationContext, "unavailable")
                // For these outcomes, returning success means WorkManager schedules no backoff
                // retry. A periodic request still runs again at its next interval.
                Result.success()
            }

            is HealthConnectSync.Outcome.NeedsPermissions -> {
                Log.w(TAG, "no Health Connect permissions granted, nothing read")
                HealthSyncState.record(applicationContext, "needs_permissions")
                Result.success()
            }

            is HealthConnectSync.Outcome.NeedsBackground -> {
                Log.w(TAG, "Health Connect will not read in the background without " +
                    "READ_HEALTH_DATA_IN_BACKGROUND")
                HealthSyncState.record(applicationContext, "needs_background")
                Result.success()
            }

            is HealthConnectSync.Outcome.NotLinked -> {
                Log.w(TAG, "this phone is not linked to an account (no token, revoked, or missing scope)")
                HealthSyncState.record(applicationContext, "not_linked")
                Result.success()
            }

            is HealthConnectSync.Outcome.Offline -> {
                Log.i(TAG, "offline, will retry")
                HealthSyncState.record(applicationContext, "offline")
                // Offline always asks for a retry, and this branch has no attempt cap, unlike
                // Failed.
                Result.retry()
            }

            is HealthConnectSync.Outcome.Failed -> {
                Log.e(TAG, "sync failed: ${outcome.message}")
                HealthSyncState.record(applicationContext, "failed", outcome.message)
                // runAttemptCount is 0 on the first run, so runs with counts 0, 1 and 2 return
                // retry and the run with count 3 returns failure.
                if (runAttemptCount < 3) Result.retry() else Result.failure()
            }
        }
    }

    companion object {
        const val TAG = "RoutinaHealth"

        /**
         * Separate names put periodic and one-shot work in separate unique queues.
         */
        private const val PERIODIC_NAME = "routina-health-connect-periodic"
        private const val ONE_SHOT_NAME = "routina-health-connect-now"

        /**
         * Schedules a run every six hours on a connected network. KEEP leaves an
         * already-scheduled run in place.
         */
        fun ensurePeriodic(context: Context) {
            // Six hours is the repeat interval, and the CONNECTED constraint holds each run until
            // a network is available.
            val request = PeriodicWorkRequestBuilder<HealthSyncWorker>(6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()

            // With KEEP, repeated calls such as one on every app start leave an existing schedule
            // in place and do not restart its interval.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /**
         * Runs a sync now on a connected network, replacing any pending one-shot run.
         */
        fun runNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<HealthSyncWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()

            // REPLACE cancels any pending or running one-shot sync with this name and enqueues the
            // new request, so rapid calls leave a single queued run.
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_SHOT_NAME,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
