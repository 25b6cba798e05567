/*
 * Broadcast receiver through which the system drives updates for a DietWidget instance.
 */
package com.dalrilix.routina.widgets.diet

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class DietWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DietWidget()
}
