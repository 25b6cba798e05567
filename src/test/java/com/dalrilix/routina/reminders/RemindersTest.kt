package com.dalrilix.routina.reminders

import android.app.NotificationManager
import android.content.Intent
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.dalrilix.routina.MainActivity
import com.dalrilix.routina.RoutinaTest
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class RemindersTest : RoutinaTest() {
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /**
     * This dose has a detail and no days list, so it is due every day.
     */
    private val morning = """{"id": "d1", "kind": "med", "name": "Metformin", "detail": "1 tablet", "at": "08:00"}"""
    /**
     * Days use 1 for Monday, as ScheduledDoseTest shows, so this dose falls on Monday, Wednesday
     * and Friday.
     */
    private val evening = """{"id": "d2", "kind": "supp", "name": "Vitamin C", "at": "21:00", "days": [1, 3, 5]}"""

    /**
     * The run attempt count decides between retry and failure when the server errors; it counts
     * from zero.
     */
    private fun sync(attempt: Int = 0): Result = runBlocking {
        TestListenableWorkerBuilder<ReminderSyncWorker>(context).setRunAttemptCount(attempt).build().doWork()
    }

    @Test
    fun syncCachesTheScheduleAndArmsOneAlarmPerDose() {
        reply("""{"schedule": [$morning, $evening]}""")
        assertEquals(Result.success(), sync())
        val doses = ReminderStore.load(context)
        assertEquals(listOf("Metformin", "Vitamin C"), doses.map { it.name })
        val now = System.currentTimeMillis()
        // armed() maps each alarm address to its trigger time, and each must equal that dose's
        // next occurrence.
        assertEquals(doses.associate { "routina-reminder://${it.kind}/${it.id}" to it.nextOccurrence(now) }, armed())

        // The evening dose is gone from the new schedule, so its alarm must be cancelled, not just
        // left alone.
        reply("""{"schedule": [$morning]}""")
        assertEquals(Result.success(), sync())
        assertEquals(setOf("routina-reminder://med/d1"), armed().keys)
    }

    @Test
    fun revokedTokenCancelsEveryAlarmAndClearsTheCache() {
        reply("""{"schedule": [$morning, $evening]}""")
        sync()
        // A 401 still ends in success, so no retry is scheduled, but every alarm is cancelled and
        // the cache is emptied.
        reply("", 401)
        assertEquals(Result.success(), sync())
        assertEquals(emptyMap<String, Long>(), armed())
        assertEquals(emptyList<ScheduledDose>(), ReminderStore.load(context))
    }

    @Test
    fun offlineRetriesKeepingTheCacheAndErrorsGiveUpAtTheFourthRun() {
        reply("""{"schedule": [$morning]}""")
        sync()
        reply("boom", 500)
        // Attempt 2 is the third run, so a 500 retries. At attempt 3, the fourth run, it fails.
        // Offline retries even at 9, and the cache survives all of it.
        assertEquals(Result.retry(), sync(attempt = 2))
        reply("boom", 500)
        assertEquals(Result.failure(), sync(attempt = 3))
        goOffline()
        assertEquals(Result.retry(), sync(attempt = 9))
        assertEquals(listOf("Metformin"), ReminderStore.load(context).map { it.name })
    }

    @Test
    fun dueAlarmPostsTheReminderAndArmsTheNextOccurrence() {
        reply("""{"schedule": [$morning]}""")
        sync()
        // A fired alarm is no longer armed (exact alarms don't repeat), until the receiver re-arms it.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // Runs the main looper so the receiver handles the fired alarm before the assertions.
        ShadowLooper.idleMainLooper()

        val posted = shadowOf(notifications.allNotifications.single())
        assertEquals("Metformin", posted.contentTitle)
        assertEquals("1 tablet · 08:00", posted.contentText)
        val open = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("https://routina.example/reminders", open.dataString)
        // The address is armed again after firing, so the receiver scheduled the next morning.
        assertEquals(setOf("routina-reminder://med/d1"), armed().keys)
    }

    @Test
    fun alarmOfADoseNoLongerCachedPostsNothing() {
        reply("""{"schedule": [$morning]}""")
        sync()
        // The alarm stays armed while its dose leaves the cache, and the receiver finds nothing to
        // post.
        ReminderStore.clear(context)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        ShadowLooper.idleMainLooper()
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun bootReArmsTheCachedDosesAndQueuesASync() {
        // Seeds the cache directly with no server reply queued, so boot can only arm from what is
        // stored.
        ReminderStore.save(context, ReminderStore.parse(JSONArray("[$morning, $evening]")), 0)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertEquals(setOf("routina-reminder://med/d1", "routina-reminder://supp/d2"), armed().keys)
        // The sync is only enqueued under this unique name; one work info proves it was queued
        // exactly once.
        val sync = WorkManager.getInstance(context).getWorkInfosForUniqueWork("routina-reminders-now").get()
        assertEquals(1, sync.size)
    }
}
