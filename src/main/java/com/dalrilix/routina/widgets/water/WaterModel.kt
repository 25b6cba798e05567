package com.dalrilix.routina.widgets.water

/** What the widget renders. `todayMl` is today's total in ml. */
internal data class WaterModel(val status: String, val todayMl: Int)
