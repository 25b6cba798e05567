/*
 * Holds the planMealId and label returned by swapMealVariant.
 */
package com.dalrilix.routina.net

data class SwapResult(
    val planMealId: String,
    val label: String,
)
