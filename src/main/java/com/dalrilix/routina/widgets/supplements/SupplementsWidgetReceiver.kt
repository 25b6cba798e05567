/*
 * Connects the system's app-widget broadcasts to a SupplementsWidget, which renders each update.
 */
package com.dalrilix.routina.widgets.supplements

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class SupplementsWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SupplementsWidget()
}
