/*
 * Provides the Glance building blocks that the widgets compose: a card that fills the widget, a
 * muted message line, a pill button and a minus/value/plus stepper. All of them take their colours
 * from WidgetColors. The card and the message accept an optional tap action through clickableIf,
 * so a widget can be tappable as a whole or not at all. StepperRow places its two round
 * StepButtons around a text that takes the remaining width.
 */
package com.dalrilix.routina.widgets.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle

/**
 * A null action leaves the modifier as it is, so the element gets no click handler at all.
 */
private fun GlanceModifier.clickableIf(action: Action?): GlanceModifier =
    if (action != null) clickable(action) else this

/** The rounded card that every widget draws, filling the widget; the whole card taps [action]. */
@Composable
fun WidgetCard(
    compact: Boolean = false,
    action: Action? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // compact cuts the padding from 14dp to 8dp; the content is stacked as a column centred
    // vertically.
    Column(
        modifier = GlanceModifier.fillMaxSize()
            .background(WidgetColors.background)
            .cornerRadius(16.dp)
            .padding(if (compact) 8.dp else 14.dp)
            .clickableIf(action),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** One centred, muted line in place of a widget's content. */
@Composable
fun WidgetMessage(text: String, action: Action? = null) {
    // Filling the width is what lets the centred alignment centre the line across the card.
    Text(
        text = text,
        modifier = GlanceModifier.fillMaxWidth().clickableIf(action),
        style = TextStyle(color = WidgetColors.textMuted, fontSize = 13.sp, textAlign = TextAlign.Center),
    )
}

/** A small rounded button: the accent colour when [active], else a plain one. */
@Composable
fun PillButton(text: String, onClick: Action, active: Boolean = false) {
    // The active flag switches both colours together, accent ground with onAccent text or button
    // ground with textPrimary, so the text keeps its contrast; maxLines keeps the label on one
    // line.
    Text(
        text = text,
        modifier = GlanceModifier
            .background(if (active) WidgetColors.accent else WidgetColors.button)
            .cornerRadius(14.dp)
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clickable(onClick),
        style = TextStyle(
            color = if (active) WidgetColors.onAccent else WidgetColors.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        ),
        maxLines = 1,
    )
}

/** "−", the value at [valueSize] sp, "+". */
@Composable
fun StepperRow(
    value: String,
    onRemove: Action,
    onAdd: Action,
    minusContentDescription: String,
    plusContentDescription: String,
    valueSize: Int,
    modifier: GlanceModifier = GlanceModifier,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        StepButton("−", onRemove, minusContentDescription)
        // defaultWeight gives the value all the width the two 40dp buttons leave. For example, a
        // 200dp row leaves 120dp for the value.
        Text(
            text = value,
            modifier = GlanceModifier.defaultWeight(),
            style = TextStyle(
                color = WidgetColors.textPrimary,
                fontSize = valueSize.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
            maxLines = 1,
        )
        StepButton("+", onAdd, plusContentDescription)
    }
}

@Composable
private fun StepButton(label: String, onClick: Action, description: String) {
    // A 40dp square with a 20dp corner radius draws a circle. The content description gives the
    // symbol-only button a spoken name, and a label-based lookup can find the button by that name.
    Box(
        modifier = GlanceModifier.size(40.dp)
            .background(WidgetColors.button)
            .cornerRadius(20.dp)
            .clickable(onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The symbol is drawn in the accent colour on the plain button ground.
        Text(label, style = TextStyle(color = WidgetColors.accent, fontSize = 20.sp, fontWeight = FontWeight.Bold))
    }
}
