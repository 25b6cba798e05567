/*
 * Handles a tap on a supplement entry by sending its new taken state to the API. It then
 * re-renders the widget, whose update refetches the whole list.
 */
package com.dalrilix.routina.widgets.supplements

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.dalrilix.routina.net.QuickApiClient

class ToggleSupplementAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // If either parameter is absent, the action ends with no API call and no refresh.
        val id = parameters[SUPP_ID_KEY] ?: return
        val taken = parameters[SUPP_CHECKED_KEY] ?: return
        QuickApiClient.setSupplementTaken(context, id, taken)
        // The refresh runs only after setSupplementTaken returns.
        SupplementsWidget().update(context, glanceId)
    }
}
