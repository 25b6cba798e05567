/*
 * Runs HealthSyncWorker directly, with Health Connect replaced by FakeHealthConnectClient and the
 * API by the local server. Each test checks the worker's Result, the request that was sent and the
 * values written to the routina_health_sync preferences.
 */
package com.dalrilix.routina.health

import android.content.Context
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.units.Mass
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.dalrilix.routina.RoutinaTest
import com.dalrilix.routina.device.DeviceTokenStore
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class HealthSyncWorkerTest : RoutinaTest() {
    /**
     * Two hours before the current full hour, so the one-hour steps record ends before now and
     * lies inside the seven-day window.
     */
    private val hour = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(2, ChronoUnit.HOURS)

    /** Health Connect with a steps and a weight reading, all read permissions granted or none. */
    private fun healthConnect(granted: Boolean = true) {
        // FakePermissionController(granted) grants every permission or none.
        val fake = FakeHealthConnectClient(permissionController = FakePermissionController(granted))
        runBlocking {
            fake.insertRecords(listOf(
                StepsRecord(hour, ZoneOffset.UTC, hour.plusSeconds(3600), ZoneOffset.UTC, 1200, Metadata.manualEntry()),
                WeightRecord(hour, ZoneOffset.UTC, Mass.kilograms(72.5), Metadata.manualEntry()),
            ))
        }
        // Reassigning the client makes sync use the fake whatever the SDK status of the test
        // device.
        HealthConnectSync.client = { fake }
    }

    /**
     * The attempt count is the number of earlier runs the worker sees, and it decides between
     * retry and failure.
     */
    private fun run(attempt: Int = 0): Result = runBlocking {
        TestListenableWorkerBuilder<HealthSyncWorker>(context).setRunAttemptCount(attempt).build().doWork()
    }

    private fun state(key: String): Any? =
        context.getSharedPreferences("routina_health_sync", Context.MODE_PRIVATE).all[key]

    @Test
    fun sendsTheReadingsAndRecordsTheOutcome() {
        healthConnect()
        reply("""{"inserted": 10, "skipped": 2, "dropped": 1}""")
        assertEquals(Result.success(), run())

        val sent = request()
        assertEquals("/api/device/health-connect", sent.path)
        val points = JSONObject(sent.body.readUtf8()).getJSONArray("points")
        assertEquals(
            listOf("steps 1200 $hour ${hour.plusSeconds(3600)}", "weight 72.5 $hour $hour"),
            (0 until points.length()).map { points.getJSONObject(it) }
                .map { "${it["type"]} ${it["value"]} ${it["start"]} ${it["end"]}" },
        )
        assertEquals("synced", state("status"))
        // 12 is inserted 10 plus skipped 2; the one dropped point is left out of the count and
        // reported in the summary.
        assertEquals(12, state("synced_count"))
        assertEquals("1 reading could not be used", state("summary"))
    }

    @Test
    fun withoutPermissionOrLinkNothingIsRead() {
        // With no permissions granted, sync stops before reading anything.
        healthConnect(granted = false)
        assertEquals(Result.success(), run())
        assertEquals("needs_permissions", state("status"))
        DeviceTokenStore.clear(context)
        assertEquals(Result.success(), run())
        assertEquals("not_linked", state("status"))
        // Zero requests shows that neither refused run reached the server.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun serverErrorsGiveUpAtTheFourthRunAndOfflineRetries() {
        healthConnect()
        reply("boom", 500)
        // Against a 500 reply, attempt 2 (the third run) still retries, while attempt 3 (the
        // fourth run) fails and stores the reply body as the summary.
        assertEquals(Result.retry(), run(attempt = 2))
        reply("boom", 500)
        assertEquals(Result.failure(), run(attempt = 3))
        assertEquals("failed", state("status"))
        assertEquals("boom", state("summary"))
        goOffline()
        // An unreachable server keeps retrying even at attempt 9, unlike a server error.
        assertEquals(Result.retry(), run(attempt = 9))
        assertEquals("offline", state("status"))
    }
}
