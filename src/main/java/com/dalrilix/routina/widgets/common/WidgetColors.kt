package com.dalrilix.routina.widgets.common

import androidx.compose.ui.graphics.Color
import androidx.glance.unit.ColorProvider

/** The widgets' palette: a light card, dark text on it and one green accent. */
object WidgetColors {
    val background = ColorProvider(Color(0xFFF6F4EF))
    val textPrimary = ColorProvider(Color(0xFF1C1F1E))
    val textMuted = ColorProvider(Color(0xFF5F6664))
    val accent = ColorProvider(Color(0xFF1F6F5C))

    /** An inactive button: a darker ground than the card, for textPrimary. */
    val button = ColorProvider(Color(0xFFE2DED5))
    val onAccent = ColorProvider(Color.White)
}
