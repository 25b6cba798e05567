package com.dalrilix.routina.widgets.training

/**
 * Render model for the training widget.
 */
internal data class TrainingModel(
    val status: String,
    val title: String,
    val kind: String,
    val detail: String?,
)
