/*
 * Registers StopWidget as the Glance widget that this app-widget receiver renders and updates.
 */
package com.dalrilix.routina.widgets.stop

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class StopWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = StopWidget()
}
