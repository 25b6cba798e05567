/*
 * Loads today's diet slots for a Glance home-screen widget and keeps a per-widget cached copy.
 * provideGlance calls buildModel, which returns a logged-out model when no device token is stored
 * and otherwise fetches the slots through QuickApiClient. A successful fetch is saved as JSON in
 * the widget's preferences state. On Offline or Error that saved list is read back and marked
 * stale. The status, the slots and the configured slot from WidgetConfig then go to DietContent.
 */
package com.dalrilix.routina.widgets.diet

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
import com.dalrilix.routina.net.DietSlot
import com.dalrilix.routina.net.QuickApiClient
import com.dalrilix.routina.net.QuickResult
import com.dalrilix.routina.widgets.config.WidgetConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-instance state key that holds the last successful slot list as JSON, written by encode and
 * read by decode.
 */
private val KEY_SLOTS_JSON = stringPreferencesKey("slotsJson")

class DietWidget : GlanceAppWidget() {
    override val stateDefinition = PreferencesGlanceStateDefinition
    override val sizeMode = SizeMode.Responsive(setOf(SMALL_SIZE, MEDIUM_SIZE))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val model = buildModel(context, id)
        val slotType = WidgetConfig.dietSlot(context, id)
        provideContent { DietContent(model.slots, model.status, slotType) }
    }

    private suspend fun buildModel(context: Context, id: GlanceId): DietModel {
        if (!DeviceTokenStore.hasToken(context)) return DietModel("logged_out", emptyList())
        // Unauthorized also clears the stored token, so later updates stop at the check above;
        // Offline and Error leave the when and continue to the cached list.
        when (val result = QuickApiClient.getTodayDiet(context)) {
            is QuickResult.Success -> {
                // The cache is written only here on success, so the fallback below shows the last
                // good fetch.
                updateAppWidgetState(context, id) { it[KEY_SLOTS_JSON] = encode(result.data) }
                return DietModel("ok", result.data)
            }
            is QuickResult.Unauthorized -> { DeviceTokenStore.clear(context); return DietModel("logged_out", emptyList()) }
            is QuickResult.LoggedOut -> return DietModel("logged_out", emptyList())
            is QuickResult.ScopeMissing -> return DietModel("logged_out", emptyList())
            is QuickResult.Offline, is QuickResult.Error -> { /* fall through to cache */ }
        }
        val cached = decode(getAppWidgetState(context, PreferencesGlanceStateDefinition, id)[KEY_SLOTS_JSON])
        // A cached empty list gives "error", the same as having no cache, rather than "stale".
        return if (cached.isNotEmpty()) DietModel("stale", cached) else DietModel("error", emptyList())
    }

    companion object {
        val SMALL_SIZE = DpSize(150.dp, 90.dp)
        val MEDIUM_SIZE = DpSize(250.dp, 220.dp)

        fun encode(slots: List<DietSlot>): String {
            val array = JSONArray()
            slots.forEach {
                array.put(JSONObject().put("slot", it.slot).put("title", it.title)
                    .put("planMealId", it.planMealId).put("label", it.label).put("done", it.done))
            }
            return array.toString()
        }

        /**
         * Blank or absent state yields an empty list; a missing string field makes getString
         * throw, while a missing done reads as false.
         */
        private fun decode(json: String?): List<DietSlot> {
            if (json.isNullOrBlank()) return emptyList()
            val array = JSONArray(json)
            return (0 until array.length()).map {
                val item = array.getJSONObject(it)
                DietSlot(item.getString("slot"), item.getString("title"), item.getString("planMealId"),
                    item.getString("label"), item.optBoolean("done", false))
            }
        }

        /** Smallest widget: configured slot if set, else first undone meal, else last. */
        fun pickForSmall(slots: List<DietSlot>, configuredSlot: String = "auto"): DietSlot? {
            // Example: with slots A (done), B and C and "auto", the result is B; if all are done
            // it is C; a configured slot that is not in the list falls back to the same rule.
            if (configuredSlot != "auto") {
                slots.firstOrNull { it.slot == configuredSlot }?.let { return it }
            }
            return slots.firstOrNull { !it.done } ?: slots.lastOrNull()
        }
    }
}
