/*
 * Click handler that sends a meal's new done state to QuickApiClient, then redraws the widget.
 */
package com.dalrilix.routina.widgets.diet

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.dalrilix.routina.net.QuickApiClient

class MarkMealEatenAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // If either parameter is missing, the action ends without a network call or a redraw.
        val planMealId = parameters[PLAN_MEAL_ID_KEY] ?: return
        val target = parameters[TARGET_DONE_KEY] ?: return
        QuickApiClient.markMealEaten(context, planMealId, target)
        DietWidget().update(context, glanceId)
    }
}
