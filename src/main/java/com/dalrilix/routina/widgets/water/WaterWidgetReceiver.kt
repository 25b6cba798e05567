/*
 * Ties the water widget to the system's app-widget receiver so broadcasts drive its updates.
 */
package com.dalrilix.routina.widgets.water

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class WaterWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WaterWidget()
}
