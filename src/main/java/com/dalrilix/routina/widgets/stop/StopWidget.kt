/*
 * Draws a widget whose content depends only on whether a device token is stored, and passes that
 * flag to StopContent. The flag is read once in provideGlance, so after linking the widget changes
 * only when it is updated again, as MainActivity.link does.
 */
package com.dalrilix.routina.widgets.stop

import android.content.Context
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import com.dalrilix.routina.device.DeviceTokenStore

/** The STOP widget: a prompt that opens [StopInputActivity] once this device is linked. */
class StopWidget : GlanceAppWidget() {

    /**
     * Glance composes the content for each of these two sizes.
     */
    override val sizeMode = SizeMode.Responsive(
        setOf(DpSize(110.dp, 48.dp), DpSize(180.dp, 110.dp)),
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val enabled = DeviceTokenStore.hasToken(context)
        provideContent { StopContent(enabled) }
    }
}
