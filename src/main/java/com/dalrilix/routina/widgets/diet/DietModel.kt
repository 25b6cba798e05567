/*
 * Carries a status string and diet slots from DietWidget's loading step to its rendering.
 */
package com.dalrilix.routina.widgets.diet

import com.dalrilix.routina.net.DietSlot

internal data class DietModel(val status: String, val slots: List<DietSlot>)
