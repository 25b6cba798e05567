package com.dalrilix.routina.widgets.supplements

import com.dalrilix.routina.net.SupplementDose

/** Lo que pinta el widget: estado + lista. */
internal data class SupplementsModel(
    val status: String,
    val supplements: List<SupplementDose>,
)
