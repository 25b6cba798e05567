/*
 * Draws the STOP widget as one tappable card whose text and tap target depend on whether the
 * widget is enabled. When it is enabled, the card shows a prompt that opens StopInputActivity for
 * typing a note. Otherwise it shows a link-this-device message and opens the main app. The
 * widget's height decides a compact layout with shorter, smaller text.
 */
package com.dalrilix.routina.widgets.stop

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.dalrilix.routina.MainActivity
import com.dalrilix.routina.widgets.common.WidgetCard
import com.dalrilix.routina.widgets.common.WidgetColors
import com.dalrilix.routina.widgets.common.WidgetMessage

@Composable
internal fun StopContent(enabled: Boolean) {
    val context = LocalContext.current
    // Cells under 90 dp tall count as compact: at 80 dp the header is dropped and the prompt is a
    // single 15 sp line.
    val compact = LocalSize.current.height < 90.dp

    val tapIntent = if (enabled) {
        // Enabled: tapping opens the note entry sheet.
        Intent(context, StopInputActivity::class.java)
    } else {
        // Disabled / unlinked: tapping opens the app.
        Intent(context, MainActivity::class.java)
    }
    // Both cards below use this action, so tapping anywhere on the card runs it.
    val tap = actionStartActivity(tapIntent)

    if (!enabled) {
        // The message is the whole widget.
        WidgetCard(compact = compact, action = tap) {
            WidgetMessage("open Routina to link this device")
        }
        // Returning here stops the prompt card from also being drawn under the message.
        return
    }

    WidgetCard(compact = compact, action = tap) {
        // A small muted header above the accent-colored prompt; compact
        // cells drop the header.
        if (!compact) {
            Text(
                text = "stop \u00B7 notice",
                style = TextStyle(
                    color = WidgetColors.textMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                ),
                maxLines = 1,
            )
            Spacer(GlanceModifier.height(4.dp))
        }
        Text(
            text = if (compact) "jot a reflection" else "jot a quick reflection",
            style = TextStyle(
                color = WidgetColors.accent,
                fontSize = if (compact) 15.sp else 17.sp,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = if (compact) 1 else 2,
        )
    }
}
