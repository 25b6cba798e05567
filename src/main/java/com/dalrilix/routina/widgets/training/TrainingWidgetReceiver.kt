/*
 * Connects TrainingWidget to the system's app-widget broadcasts so update events reach it.
 */
package com.dalrilix.routina.widgets.training

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class TrainingWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TrainingWidget()
}
