/*
 * Renders a home-screen widget listing supplement doses, fetching them on each update and falling
 * back to a per-widget cached copy. buildModel decides a status string ("logged_out", "ok",
 * "stale" or "error") plus a list. It then hands both to SupplementsContent. Every successful
 * fetch is written as JSON into the widget's preferences state under KEY_SUPPLEMENTS_JSON. The
 * Offline and Error results read that JSON back through decode.
 */
package com.dalrilix.routina.widgets.supplements

import android.content.Context
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.dalrilix.routina.device.DeviceTokenStore
import com.dalrilix.routina.net.QuickApiClient
import com.dalrilix.routina.net.QuickResult
import com.dalrilix.routina.net.SupplementDose
import org.json.JSONArray
import org.json.JSONObject

class SupplementsWidget : GlanceAppWidget() {

    companion object {
        /** Formato: [{id,name,dose,schedule,taken}, …] */
        fun encode(list: List<SupplementDose>): String {
            val arr = JSONArray()
            list.forEach { s ->
                arr.put(
                    JSONObject()
                        .put("id", s.id)
                        .put("name", s.name)
                        .put("dose", s.dose)
                        .put("schedule", s.schedule)
                        .put("taken", s.taken),
                )
            }
            return arr.toString()
        }

        private fun decode(json: String?): List<SupplementDose> {
            // No saved state gives an empty list, which buildModel reports as "error" rather than
            // "stale".
            if (json.isNullOrBlank()) return emptyList()
            val arr = JSONArray(json)
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                SupplementDose(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    dose = if (o.isNull("dose")) null else o.optString("dose"),
                    schedule = if (o.isNull("schedule")) null else o.optString("schedule"),
                    taken = o.optBoolean("taken", false),
                )
            }
        }
    }

    /**
     * Per-widget preferences storage is where the cached list JSON lives.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    /**
     * Glance composes the content for each listed size and shows the best fit for the widget's
     * current bounds.
     */
    override val sizeMode = SizeMode.Responsive(
        setOf(DpSize(180.dp, 110.dp), DpSize(250.dp, 220.dp)),
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The fetch runs once per update, before composition, so the content only renders a ready
        // model.
        val model = buildModel(context, id)
        provideContent { SupplementsContent(model.supplements, model.status) }
    }

    private suspend fun buildModel(context: Context, id: GlanceId): SupplementsModel {
        // Without a stored token, no network call is made.
        if (!DeviceTokenStore.hasToken(context)) {
            return SupplementsModel("logged_out", emptyList())
        }
        return when (val r = QuickApiClient.getSupplements(context)) {
            is QuickResult.Success -> {
                // This overwrites the previous cache even with an empty list, so a later offline
                // update decodes "[]" to nothing and shows "error".
                updateAppWidgetState(context, id) { it[KEY_SUPPLEMENTS_JSON] = encode(r.data) }
                SupplementsModel("ok", r.data)
            }
            is QuickResult.ScopeMissing -> SupplementsModel("logged_out", emptyList())
            is QuickResult.Unauthorized -> {
                // Clearing the token makes the next update stop at the hasToken check.
                DeviceTokenStore.clear(context)
                SupplementsModel("logged_out", emptyList())
            }
            is QuickResult.LoggedOut -> SupplementsModel("logged_out", emptyList())
            is QuickResult.Offline, is QuickResult.Error -> {
                val cached = decode(
                    getAppWidgetState(context, PreferencesGlanceStateDefinition, id)[KEY_SUPPLEMENTS_JSON],
                )
                // A non-empty cache shows the old list as "stale". An empty cache shows "error".
                if (cached.isNotEmpty()) SupplementsModel("stale", cached)
                else SupplementsModel("error", emptyList())
            }
        }
    }
}

// Última lista recibida en JSON; se usa como caché cuando no hay conexión.
internal val KEY_SUPPLEMENTS_JSON = stringPreferencesKey("supplementsJson")
