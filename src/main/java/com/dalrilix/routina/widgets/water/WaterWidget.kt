/*
 * Builds a home-screen water-intake widget. Each render fetches today's total through the quick
 * API and caches a successful total in this widget's preferences state. When offline or on error,
 * it falls back to that cached total. Missing or rejected credentials produce a logged_out model,
 * and an Unauthorized reply also clears the stored device token. The step size comes from the
 * per-widget config.
 */
package com.dalrilix.routina.widgets.water

import android.content.Context
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.intPreferencesKey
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
import com.dalrilix.routina.widgets.config.WidgetConfig

/** Widget de hidratación. */
class WaterWidget : GlanceAppWidget() {

    override val stateDefinition = PreferencesGlanceStateDefinition

    override val sizeMode = SizeMode.Responsive(
        setOf(DpSize(180.dp, 48.dp), DpSize(250.dp, 110.dp)),
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val model = buildModel(context, id)
        val step = WidgetConfig.waterStepMl(context, id)
        provideContent { WaterContent(model.todayMl, model.status, step) }
    }

    private suspend fun buildModel(context: Context, id: GlanceId): WaterModel {
        if (!DeviceTokenStore.hasToken(context)) return WaterModel("logged_out", 0)

        return when (val result = QuickApiClient.getWaterTotal(context)) {
            is QuickResult.Success -> {
                // Caching the total here lets a later Offline or Error result show a stale value
                // instead of an error.
                updateAppWidgetState(context, id) { it[KEY_TOTAL_ML] = result.data }
                WaterModel("ok", result.data)
            }
            is QuickResult.Unauthorized -> {
                // Clearing the token makes the next update stop early at the hasToken check.
                DeviceTokenStore.clear(context)
                WaterModel("logged_out", 0)
            }
            is QuickResult.LoggedOut, is QuickResult.ScopeMissing -> WaterModel("logged_out", 0)
            is QuickResult.Offline, is QuickResult.Error -> {
                val cached = getAppWidgetState(context, PreferencesGlanceStateDefinition, id)[KEY_TOTAL_ML]
                // For example, with 750 cached and no network, the status is stale with 750 ml;
                // with nothing cached, it is error with 0.
                if (cached != null) WaterModel("stale", cached) else WaterModel("error", 0)
            }
        }
    }

    companion object {
        const val STEP_ML = 250
    }
}

internal val KEY_TOTAL_ML = intPreferencesKey("todayMl")
