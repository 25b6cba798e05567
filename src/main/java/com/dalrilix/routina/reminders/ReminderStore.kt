package com.dalrilix.routina.reminders

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * Caches the schedule locally as a JSON list, encrypted with Jetpack Security.
 *
 * It is kept so the alarms can be re-armed after a reboot or an app update
 * from what is already on the device.
 */
object ReminderStore {
    private const val PREFS_NAME = "routina_reminder_schedule"
    private const val KEY_SCHEDULE = "schedule"
    private const val KEY_FETCHED_AT = "fetched_at"

    /**
     * If the store cannot be opened, the file is deleted and opened again. The cached schedule and
     * fetch time are lost. A second failure is not caught. DeviceTokenStore keeps its file this way
     * too.
     */
    internal fun prefs(context: Context, name: String = PREFS_NAME): SharedPreferences {
        // A store that will not open is reset rather than left unusable.
        return try {
            open(context, name)
        } catch (e: Exception) {
            Log.w(TAG, "$name unreadable, resetting it", e)
            context.deleteSharedPreferences(name)
            open(context, name)
        }
    }

    /**
     * The key and prefs are built again on every access, since nothing is cached here.
     */
    private fun open(context: Context, name: String): SharedPreferences {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            name,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Replaces the whole cached schedule. An empty list stores "[]", which loads back as empty.
     */
    fun save(context: Context, doses: List<ScheduledDose>, fetchedAtMillis: Long) {
        val array = JSONArray()
        for (dose in doses) {
            array.put(
                JSONObject()
                    .put("id", dose.id)
                    .put("kind", dose.kind)
                    .put("name", dose.name)
                    .put("detail", dose.detail ?: JSONObject.NULL)
                    .put("at", dose.at ?: JSONObject.NULL)
                    .put("days", dose.days?.let { JSONArray(it) } ?: JSONObject.NULL)
            )
        }

        // Both keys are written in one edit, so the schedule and its fetch time change together.
        prefs(context).edit()
            .putString(KEY_SCHEDULE, array.toString())
            .putLong(KEY_FETCHED_AT, fetchedAtMillis)
            .apply()
    }

    fun load(context: Context): List<ScheduledDose> {
        // A schedule that was never saved loads as an empty list.
        val raw = prefs(context).getString(KEY_SCHEDULE, null) ?: return emptyList()
        // Bad JSON or a missing id or name empties the whole list rather than keeping part of it.
        return runCatching { parse(JSONArray(raw)) }
            .onFailure { Log.w(TAG, "could not read the cached schedule", it) }
            .getOrDefault(emptyList())
    }

    /** Wall-clock time of the last saved fetch, 0 if never. */
    fun fetchedAt(context: Context): Long = prefs(context).getLong(KEY_FETCHED_AT, 0L)

    fun clear(context: Context) {
        prefs(context).edit()
            .remove(KEY_SCHEDULE)
            .remove(KEY_FETCHED_AT)
            .apply()
    }

    /**
     * getString throws when id or name is absent. days holds plain ints, e.g. [1, 3, 5].
     */
    fun parse(arr: JSONArray): List<ScheduledDose> =
        (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            ScheduledDose(
                id = obj.getString("id"),
                // A missing kind defaults to a med.
                kind = obj.optString("kind", "med"),
                name = obj.getString("name"),
                detail = obj.takeIf { it.has("detail") && !it.isNull("detail") }?.getString("detail"),
                at = obj.takeIf { it.has("at") && !it.isNull("at") }?.getString("at"),
                days = obj.takeIf { it.has("days") && !it.isNull("days") }
                    ?.getJSONArray("days")
                    ?.let { day -> (0 until day.length()).map { day.getInt(it) } }
            )
        }

    /**
     * Same tag value as the scheduler's, so the reminder logs share one filter.
     */
    private const val TAG = "RoutinaReminders"
}
