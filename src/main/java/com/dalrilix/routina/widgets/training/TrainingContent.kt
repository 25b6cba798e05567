/*
 * Renders the training view of the launcher widget with Glance, branching on a status string.
 * "loading" and "logged_out" show a fixed message, and any other status shows the day's headline.
 * When there is room, that view also shows a label, detail and a freshness note. A height under 90
 * dp switches to compact mode, which keeps only the headline, with a smaller font and one line.
 * Every branch passes the same compact flag and "/training" link to WidgetCard, so the tap target
 * never depends on status.
 */
package com.dalrilix.routina.widgets.training

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.GlanceModifier
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

import com.dalrilix.routina.widgets.common.WidgetCard
import com.dalrilix.routina.widgets.common.WidgetColors
import com.dalrilix.routina.widgets.common.WidgetLinks
import com.dalrilix.routina.widgets.common.WidgetMessage

/**
 * Training render for the launcher widget: a message card while loading or
 * logged out, otherwise today's training (or rest day) with optional detail
 * and a stale/error note.
 */
@Composable
fun TrainingContent(title: String, kind: String, detail: String?, status: String) {
    val context = LocalContext.current
    val size = LocalSize.current
    // A widget 80 dp tall counts as compact, while one exactly 90 dp tall does not.
    val compact = size.height < 90.dp
    // Tapping the widget opens the training screen.
    val tapLink = WidgetLinks.open(context, "/training")
    when (status) {
        "loading" -> WidgetCard(compact, tapLink) {
            WidgetMessage("loading…")
        }
        "logged_out" -> WidgetCard(compact, tapLink) {
            WidgetMessage("open Routina to link this device")
        }
        else -> WidgetCard(compact, tapLink) {
            if (!compact) {
                Text(
                    text = "training",
                    style = TextStyle(
                        color = WidgetColors.textMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                    maxLines = 1,
                )
                Spacer(GlanceModifier.height(4.dp))
            }
            // The kind wins over the title: kind "rest" with title "Leg day" still shows "Rest
            // day".
            val headline = if (kind == "rest") "Rest day" else title
            Text(
                text = headline,
                style = TextStyle(
                    color = WidgetColors.textPrimary,
                    fontSize = if (compact) 15.sp else 16.sp,
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = if (compact) 1 else 2,
            )
            if (!compact) {
                // Skips null, empty and whitespace-only detail, so no spacer is left without text.
                // The check also smart-casts detail to a non-null String for the Text below.
                if (!detail.isNullOrBlank()) {
                    Spacer(GlanceModifier.height(3.dp))
                    Text(
                        text = detail,
                        style = TextStyle(
                            color = WidgetColors.textMuted,
                            fontSize = 13.sp,
                        ),
                        maxLines = 2,
                    )
                }
                // Only "stale" and "error" add a note, and any other status that reaches here adds
                // nothing. Compact mode never shows either note.
                when (status) {
                    "stale" -> Text(
                        text = "not live - offline",
                        style = TextStyle(
                            color = WidgetColors.textMuted,
                            fontSize = 12.sp,
                        ),
                        maxLines = 1,
                    )
                    "error" -> Text(
                        text = "couldn't refresh",
                        style = TextStyle(
                            color = WidgetColors.textMuted,
                            fontSize = 12.sp,
                        ),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
