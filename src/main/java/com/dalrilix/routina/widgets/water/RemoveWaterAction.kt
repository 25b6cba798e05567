/*
 * Handles a water widget's minus tap. Unlike the plus action, it reads no per-widget setting and
 * passes only the context before redrawing the tapped instance.
 */
package com.dalrilix.routina.widgets.water

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.dalrilix.routina.net.QuickApiClient

/** Removes the most recent water entry, then re-renders this widget. */
class RemoveWaterAction : ActionCallback {
  override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
    QuickApiClient.removeLastWater(context)
    WaterWidget().update(context, glanceId)
  }
}
