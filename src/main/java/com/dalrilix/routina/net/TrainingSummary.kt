/*
 * Holds today's training parsed by getTodayTraining; detail may be null.
 */
package com.dalrilix.routina.net

data class TrainingSummary(
    val title: String,
    val kind: String,
    val detail: String?,
)
