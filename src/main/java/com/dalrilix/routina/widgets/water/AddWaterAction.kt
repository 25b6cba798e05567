/*
 * Handles a water widget's plus tap: sends an amount through the quick API client, then redraws
 * that instance.
 */
package com.dalrilix.routina.widgets.water

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.dalrilix.routina.net.QuickApiClient
import com.dalrilix.routina.widgets.config.WidgetConfig

/** Logs one configured step of water, then re-renders this widget. */
class AddWaterAction : ActionCallback {
  override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
    // The step is looked up by glanceId, so each placed widget can add its own amount.
    QuickApiClient.addWater(context, WidgetConfig.waterStepMl(context, glanceId))
    WaterWidget().update(context, glanceId)
  }
}
