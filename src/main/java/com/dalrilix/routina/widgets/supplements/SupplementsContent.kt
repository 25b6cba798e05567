package com.dalrilix.routina.widgets.supplements

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.dalrilix.routina.net.SupplementDose
import com.dalrilix.routina.widgets.common.WidgetCard
import com.dalrilix.routina.widgets.common.WidgetColors
import com.dalrilix.routina.widgets.common.WidgetLinks
import com.dalrilix.routina.widgets.common.WidgetMessage

/** ActionCallback params: the supplement to tick/untick and its new state. */
internal val SUPP_ID_KEY = ActionParameters.Key<String>("suppId")
/**
 * Carries the state to set, which the row fills with the negation of the current taken flag, not
 * the current value.
 */
internal val SUPP_CHECKED_KEY = ActionParameters.Key<Boolean>("suppChecked")

/**
 * Renders by status: "loading" and "logged_out" replace the whole card; "stale" and "error" add a
 * one-line banner above the list; any other status shows the list alone.
 */
@Composable
fun SupplementsContent(
    supplements: List<SupplementDose>,
    status: String
) {
    val context = LocalContext.current
    val size = LocalSize.current
    // Below 140dp of widget height, the schedule line is dropped so each row shows only the name.
    val dense = size.height < 140.dp

    if (status == "loading") {
        WidgetCard { CircularProgressIndicator(color = WidgetColors.accent) }
        return
    }
    if (status == "logged_out") {
        WidgetCard {
            WidgetMessage("open Routina to link this device", WidgetLinks.open(context, "/today"))
        }
        return
    }
    // Checked after loading and logged_out, so those states win even with an empty list; an empty
    // list skips the banner, and on error says so in place of its message.
    if (supplements.isEmpty()) {
        WidgetCard { Text(if (status == "error") "couldn't refresh" else "no supplements to take today ✓", style = TextStyle(color = WidgetColors.textMuted, fontSize = 12.sp)) }
        return
    }

    WidgetCard {
        // The banner sits above the list, and the list still renders with the doses passed in.
        if (status == "stale") {
            Text("not live - offline", style = TextStyle(color = WidgetColors.textMuted, fontSize = 12.sp), maxLines = 1)
        } else if (status == "error") {
            Text("couldn't refresh", style = TextStyle(color = WidgetColors.textMuted, fontSize = 12.sp), maxLines = 1)
        }

        LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
            // Each row's identity is the hash of the supplement id, so it stays the same across
            // refreshes while the id does.
            items(supplements, itemId = { it.id.hashCode().toLong() }) { dose ->
                Row(
                    modifier = GlanceModifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clickable(
                            actionRunCallback<ToggleSupplementAction>(
                                actionParametersOf(
                                    SUPP_ID_KEY to dose.id,
                                    SUPP_CHECKED_KEY to !dose.taken
                                )
                            )
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        if (dose.taken) "✓" else "○",
                        modifier = GlanceModifier.padding(end = 12.dp),
                        style = TextStyle(
                            color = if (dose.taken) WidgetColors.accent else WidgetColors.textMuted,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Column(modifier = GlanceModifier.fillMaxWidth()) {
                        Text(
                            dose.name,
                            style = TextStyle(
                                color = WidgetColors.textPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            ),
                            maxLines = 1
                        )
                        // A null or blank schedule shows no second line.
                        if (!dense && !dose.schedule.isNullOrBlank()) {
                            Text(
                                dose.schedule,
                                style = TextStyle(color = WidgetColors.textMuted, fontSize = 12.sp),
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

// Card body shown while the supplements are still loading.
internal val LoadingContent: @Composable ColumnScope.() -> Unit = { WidgetMessage("loading…") }

// Card body shown when there are no active supplements.
internal val EmptyContent: @Composable ColumnScope.() -> Unit = { WidgetMessage("no active supplements") }
