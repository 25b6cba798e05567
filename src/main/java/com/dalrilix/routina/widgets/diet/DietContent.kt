/*
 * Draws the diet widget with Glance, choosing by the status string between a plain message card
 * and a card of meal rows that opens the diet screen. Each meal row carries two pill buttons whose
 * clicks run callback actions, passing values under the keys declared below, so the receiving
 * actions must read these same key names.
 */
package com.dalrilix.routina.widgets.diet

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.dalrilix.routina.net.DietSlot
import com.dalrilix.routina.widgets.common.PillButton
import com.dalrilix.routina.widgets.common.WidgetCard
import com.dalrilix.routina.widgets.common.WidgetColors
import com.dalrilix.routina.widgets.common.WidgetLinks
import com.dalrilix.routina.widgets.common.WidgetMessage

/**
 * Names the slot a swap applies to; the row passes slot.slot unchanged.
 */
internal val SLOT_KEY = ActionParameters.Key<String>("slot")
internal val PLAN_MEAL_ID_KEY = ActionParameters.Key<String>("planMealId")
/**
 * Holds the done state the tap should set, not the state the row currently shows.
 */
internal val TARGET_DONE_KEY = ActionParameters.Key<Boolean>("targetDone")

@Composable
fun DietContent(slots: List<DietSlot>, status: String, configuredSlot: String = "auto") {
    val context = LocalContext.current
    val size = LocalSize.current
    // Narrower than the medium layout: show a single meal only
    val compact = size.width < DietWidget.MEDIUM_SIZE.width
    when (status) {
        "loading" -> WidgetCard(compact) { WidgetMessage("loading…") }
        "logged_out" -> WidgetCard(compact) {
            // When logged out, the card shows no meal data, and tapping its message opens the
            // today route instead.
            WidgetMessage("open Routina to link this device", WidgetLinks.open(context, "/today"))
        }
        else -> if (slots.isEmpty()) {
            // With no slots, an error shows its note in place of the empty message.
            WidgetCard(compact) { WidgetMessage(if (status == "error") "couldn't refresh" else "no plan for today") }
        } else {
            // Any status other than loading or logged_out reaches this branch once at least one
            // slot exists, so stale and error still show the rows beneath their one-line note.
            WidgetCard(compact, WidgetLinks.open(context, "/diet")) {
                if (status == "stale") Text("not live - offline", style = TextStyle(color = WidgetColors.textMuted, fontSize = 12.sp), maxLines = 1)
                if (status == "error") Text("couldn't refresh", style = TextStyle(color = WidgetColors.textMuted, fontSize = 12.sp), maxLines = 1)
                if (compact) {
                    // pickForSmall gets the configured slot, auto by default; if it returns null,
                    // the card holds only any status note.
                    val chosen = DietWidget.pickForSmall(slots, configuredSlot)
                    if (chosen != null) MealRow(chosen)
                } else {
                    // The wider layout shows one row for every slot, in list order.
                    slots.forEach { MealRow(it) }
                }
            }
        }
    }
}

@Composable
private fun MealRow(slot: DietSlot) {
    Column(modifier = GlanceModifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(slot.title, style = TextStyle(color = WidgetColors.textMuted, fontSize = 12.sp), maxLines = 1)
        Text(slot.label, style = TextStyle(color = WidgetColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium), maxLines = 2)
        Row(modifier = GlanceModifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            PillButton(
                text = if (slot.done) "eaten ✓" else "mark eaten",
                onClick = actionRunCallback(
                    MarkMealEatenAction::class.java,
                    actionParametersOf(PLAN_MEAL_ID_KEY to slot.planMealId, TARGET_DONE_KEY to !slot.done),
                ),
                active = slot.done,
            )
            Spacer(modifier = GlanceModifier.width(8.dp))
            PillButton(
                text = "swap",
                onClick = actionRunCallback(SwapMealVariantAction::class.java, actionParametersOf(SLOT_KEY to slot.slot)),
            )
        }
    }
}
