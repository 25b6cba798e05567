/*
 * Draws the water widget's body from today's total, a status string and a step size. The loading
 * and logged-out statuses replace everything with a message. Otherwise it shows a stepper row
 * whose minus and plus run the remove and add actions, with a header and a stale or error note
 * only when the widget is tall enough.
 */
package com.dalrilix.routina.widgets.water

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.dalrilix.routina.widgets.common.StepperRow
import com.dalrilix.routina.widgets.common.WidgetCard
import com.dalrilix.routina.widgets.common.WidgetColors
import com.dalrilix.routina.widgets.common.WidgetLinks
import com.dalrilix.routina.widgets.common.WidgetMessage

@Composable
fun WaterContent(todayMl: Int, status: String, stepMl: Int = WaterWidget.STEP_ML) {
  val context = LocalContext.current
  // Below 90dp of height the compact layout drops the header and the status note, and shrinks the
  // value.
  val small = LocalSize.current.height < 90.dp

  // Any status other than loading or logged_out falls through to the stepper, unknown values
  // included.
  if (status == "loading") return WidgetCard(small) { WidgetMessage("loading…") }
  if (status == "logged_out") {
    return WidgetCard(small) {
      WidgetMessage("open Routina to link this device", WidgetLinks.open(context, "/water"))
    }
  }

  WidgetCard(small) {
    if (!small) {
      Text(
        "water",
        style = TextStyle(color = WidgetColors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium),
      )
      Spacer(GlanceModifier.height(6.dp))
    }

    // stepMl only feeds the accessibility text, because the add action reads its amount from the
    // widget config itself.
    StepperRow(
      value = waterLabel(todayMl, small),
      onRemove = actionRunCallback<RemoveWaterAction>(actionParametersOf()),
      onAdd = actionRunCallback<AddWaterAction>(actionParametersOf()),
      minusContentDescription = "remove last water",
      plusContentDescription = "add ${stepMl}ml water",
      valueSize = if (small) 16 else 22,
      modifier = GlanceModifier.fillMaxWidth(),
    )

    // Only stale and error get a note, and any other status shows none.
    if (!small && (status == "stale" || status == "error")) {
      Spacer(GlanceModifier.height(4.dp))
      Text(
        text = if (status == "stale") "not live - offline" else "couldn't refresh",
        style = TextStyle(color = WidgetColors.textMuted, fontSize = 11.sp),
      )
    }
  }
}

/**
 * A whole number of litres reads as "2 L" / "2,5 L" (comma decimal),
 * anything under a litre stays "750ml".
 * Only in the compact shape; otherwise the exact ml is shown.
 */
private fun waterLabel(ml: Int, compact: Boolean): String {
  // Example: 2550ml in compact form gives litres 2 and tenth 5, so "2,5 L". 2049ml truncates the
  // 49 and reads "2 L".
  if (compact && ml >= 1000) {
    val litres = ml / 1000
    val tenth = (ml % 1000) / 100
    return if (tenth == 0) "$litres L" else "$litres,$tenth L"
  }
  return "${ml}ml"
}
