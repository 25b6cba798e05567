package com.dalrilix.routina.device

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * The device token that links this phone to an account, kept encrypted with Jetpack Security
 * the way ReminderStore keeps the schedule. The web app hands it over through a link address.
 */
object DeviceTokenStore {
    private const val PREFS_NAME = "routina_device"
    private const val KEY_TOKEN = "device_token"
    private const val TAG = "RoutinaDevice"

    /** A store that will not open is reset: the device then has to be linked again. */
    private fun prefs(context: Context): SharedPreferences {
        return try {
            open(context)
        } catch (e: Exception) {
            Log.w(TAG, "device token store unreadable, resetting it", e)
            context.deleteSharedPreferences(PREFS_NAME)
            open(context)
        }
    }

    private fun open(context: Context): SharedPreferences {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun get(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun hasToken(context: Context): Boolean = get(context) != null

    fun save(context: Context, token: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_TOKEN).apply()
    }
}
