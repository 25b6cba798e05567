/*
 * Renders a home-screen widget for today's training, built from one QuickApiClient call before any
 * content is composed. A successful fetch is mirrored into per-widget Preferences state under the
 * three keys below, and offline or error results read that state back to show a stale copy.
 * Missing tokens and auth failures all collapse to the same logged-out model.
 */
package com.dalrilix.routina.widgets.training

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

class TrainingWidget : GlanceAppWidget() {

    override val stateDefinition = PreferencesGlanceStateDefinition

    override val sizeMode = SizeMode.Responsive(
        setOf(DpSize(150.dp, 70.dp), DpSize(250.dp, 130.dp))
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The fetch runs here, outside the composable lambda, because provideContent's block
        // cannot call suspend functions.
        val model = buildModel(context, id)
        provideContent {
            TrainingContent(
                title = model.title,
                kind = model.kind,
                detail = model.detail,
                status = model.status,
            )
        }
    }

    private suspend fun buildModel(context: Context, id: GlanceId): TrainingModel {
        if (!DeviceTokenStore.hasToken(context)) {
            // No request is made without a stored token; TrainingModel arguments are status,
            // title, kind, detail, with "rest" as the placeholder kind.
            return TrainingModel("logged_out", "", "rest", null)
        }
        return when (val result = QuickApiClient.getTodayTraining(context)) {
            is QuickResult.Success -> {
                updateAppWidgetState(context, id) { prefs ->
                    prefs[KEY_TITLE] = result.data.title
                    prefs[KEY_KIND] = result.data.kind
                    // A null detail removes the key, so a later stale fallback never pairs a new
                    // title with an older detail.
                    result.data.detail?.let { prefs[KEY_DETAIL] = it }
                        ?: prefs.remove(KEY_DETAIL)
                }
                TrainingModel("ok", result.data.title, result.data.kind, result.data.detail)
            }
            is QuickResult.Unauthorized, is QuickResult.LoggedOut -> {
                // Only Unauthorized clears the stored token; LoggedOut leaves the token store
                // untouched.
                if (result is QuickResult.Unauthorized) DeviceTokenStore.clear(context)
                TrainingModel("logged_out", "", "rest", null)
            }
            is QuickResult.ScopeMissing -> TrainingModel("logged_out", "", "rest", null)
            is QuickResult.Offline, is QuickResult.Error -> {
                // Fall back to the last successfully cached training, if any
                val prefs = getAppWidgetState(context, PreferencesGlanceStateDefinition, id)
                // Title alone signals a usable cache, since every successful write sets it; a
                // missing kind falls back to "rest".
                val title = prefs[KEY_TITLE]
                if (title != null) {
                    TrainingModel("stale", title, prefs[KEY_KIND] ?: "rest", prefs[KEY_DETAIL])
                } else {
                    TrainingModel("error", "couldn't refresh", "", null)
                }
            }
        }
    }
}

internal val KEY_TITLE = stringPreferencesKey("title")
internal val KEY_KIND = stringPreferencesKey("kind")
internal val KEY_DETAIL = stringPreferencesKey("detail")
