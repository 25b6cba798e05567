/*
 * Handles a tap on the diet widget: reads the tapped slot, asks the quick API to swap that meal's
 * variant, then redraws the same widget instance.
 */
package com.dalrilix.routina.widgets.diet

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.dalrilix.routina.net.QuickApiClient

class SwapMealVariantAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Without a slot parameter nothing is sent and the widget is not redrawn.
        val slot = parameters[SLOT_KEY] ?: return
        QuickApiClient.swapMealVariant(context, slot)
        DietWidget().update(context, glanceId)
    }
}
