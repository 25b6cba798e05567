package com.dalrilix.routina.health

import android.content.Context

/**
 * The latest Health Connect sync outcome, with its summary and time, and the time and count of
 * the latest sync that sent readings.
 */
object HealthSyncState {
    private const val PREFS_NAME = "routina_health_sync"

    fun record(context: Context, status: String, summary: String? = null, count: Int? = null) {
        val now = System.currentTimeMillis()
        val edit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("status", status)
            .putString("summary", summary)
            .putLong("status_at", now)
        if (status == "synced") {
            edit.putLong("synced_at", now)
            if (count != null) edit.putInt("synced_count", count)
        }
        edit.apply()
    }
}
