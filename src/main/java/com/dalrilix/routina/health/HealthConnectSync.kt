/*
 * Turns the last seven days of Health Connect steps and weight into JSON points, posts them in one
 * request and reports the result as an Outcome. sync runs its checks in order: a stored device
 * token, an available client, at least one read permission, then background-read permission where
 * the device supports that feature. The first check that fails returns at once, and nothing is
 * read. read pages through each granted record type and point converts each record, then the
 * server's reply or the client's error kind is mapped onto Outcome. The client function can be
 * reassigned, which is how tests put a fake in its place.
 */
package com.dalrilix.routina.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.dalrilix.routina.device.DeviceTokenStore
import com.dalrilix.routina.net.QuickApiClient
import com.dalrilix.routina.net.QuickResult
import java.time.Duration
import java.time.Instant
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads steps and weight from Health Connect over a fixed look-back window ending now and sends
 * them to the server, which skips the points it already holds, so windows may overlap.
 */
object HealthConnectSync {

    /**
     * Every return of sync is one of these. Synced carries the number of points sent and the
     * server's inserted, skipped and dropped counts, each read as 0 when the reply lacks it.
     */
    sealed class Outcome {
        data class Synced(val points: Int, val inserted: Int, val skipped: Int, val dropped: Int) : Outcome()
        object Unavailable : Outcome()
        object NeedsPermissions : Outcome()
        object NeedsBackground : Outcome()
        object NotLinked : Outcome()
        object Offline : Outcome()
        data class Failed(val message: String) : Outcome()
    }

    private val LOOK_BACK: Duration = Duration.ofDays(7)
    private val READ_STEPS = HealthPermission.getReadPermission(StepsRecord::class)
    private val READ_WEIGHT = HealthPermission.getReadPermission(WeightRecord::class)

    /**
     * The one way to Health Connect: its client, or null when it isn't available on this device.
     * Health Connect is a service of the device; where it can't run, this is set to
     * connect-testing's FakeHealthConnectClient.
     */
    internal var client: (Context) -> HealthConnectClient? = { context ->
        if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) {
            HealthConnectClient.getOrCreate(context)
        } else {
            null
        }
    }

    suspend fun sync(context: Context): Outcome {
        // Checked first, so an unlinked device never touches Health Connect.
        if (!DeviceTokenStore.hasToken(context)) return Outcome.NotLinked
        val health = client(context) ?: return Outcome.Unavailable

        val granted = health.permissionController.getGrantedPermissions()
        // Either permission is enough to go on: with only steps granted, weight is simply not
        // read.
        if (READ_STEPS !in granted && READ_WEIGHT !in granted) return Outcome.NeedsPermissions
        val background = health.features.getFeatureStatus(
            HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND,
        ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        // Blocks only where the feature exists but is not granted; where background reading isn't
        // supported at all, reading goes ahead.
        if (background && HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND !in granted) {
            return Outcome.NeedsBackground
        }

        val now = Instant.now()
        // Both ends come from one Instant, so the window is exactly LOOK_BACK long.
        val window = TimeRangeFilter.between(now.minus(LOOK_BACK), now)
        val points = JSONArray()
        if (READ_STEPS in granted) {
            read(health, StepsRecord::class, window)
                .forEach { points.put(point("steps", it.count, it.startTime, it.endTime)) }
        }
        if (READ_WEIGHT in granted) {
            read(health, WeightRecord::class, window)
                .forEach { points.put(point("weight", it.weight.inKilograms, it.time, it.time)) }
        }
        // Reports a sync of zero points without contacting the server.
        if (points.length() == 0) return Outcome.Synced(0, 0, 0, 0)

        // The when covers every QuickResult. The three sign-in and scope failures all count as not
        // linked, and only Error carries a message.
        return when (val result = QuickApiClient.postHealthConnect(context, points)) {
            is QuickResult.Success -> Outcome.Synced(
                points.length(),
                result.data.optInt("inserted"),
                result.data.optInt("skipped"),
                result.data.optInt("dropped"),
            )
            is QuickResult.LoggedOut, is QuickResult.Unauthorized, is QuickResult.ScopeMissing ->
                Outcome.NotLinked
            is QuickResult.Offline -> Outcome.Offline
            is QuickResult.Error -> Outcome.Failed(result.message)
        }
    }

    private suspend fun <T : Record> read(
        health: HealthConnectClient,
        type: KClass<T>,
        window: TimeRangeFilter,
    ): List<T> {
        val records = mutableListOf<T>()
        var page: String? = null
        do {
            // Health Connect returns a page at a time: the first request has a null token, and the
            // loop follows pageToken until it comes back null.
            val response = health.readRecords(ReadRecordsRequest(type, window, pageToken = page))
            records += response.records
            page = response.pageToken
        } while (page != null)
        return records
    }

    /**
     * Times are ISO-8601 strings from Instant.toString; value is the step count or the mass in
     * kilograms.
     */
    private fun point(type: String, value: Number, start: Instant, end: Instant): JSONObject =
        JSONObject()
            .put("type", type)
            .put("value", value)
            .put("start", start.toString())
            .put("end", end.toString())
}
