package com.dalrilix.routina.device

import android.content.Context
import android.content.SharedPreferences
import com.dalrilix.routina.reminders.ReminderStore

/**
 * The device token that links this phone to an account, kept encrypted the way ReminderStore
 * keeps the schedule (a store that will not open is reset: the device then has to be linked
 * again). The web app hands the token over through its link address.
 */
object DeviceTokenStore {
    private const val PREFS_NAME = "routina_device"
    private const val KEY_TOKEN = "device_token"

    private fun prefs(context: Context): SharedPreferences = ReminderStore.prefs(context, PREFS_NAME)

    fun get(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun hasToken(context: Context): Boolean = get(context) != null

    fun save(context: Context, token: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_TOKEN).apply()
    }
}
