/*
 * Holds one meal slot of today's diet, as parsed by getTodayDiet.
 */
package com.dalrilix.routina.net

data class DietSlot(
    val slot: String,
    val title: String,
    val planMealId: String,
    val label: String,
    val done: Boolean,
)
