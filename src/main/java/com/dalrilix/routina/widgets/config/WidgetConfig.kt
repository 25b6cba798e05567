package com.dalrilix.routina.widgets.config

import android.content.Context
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition

/**
 * Preferencias por instancia de widget (por GlanceId) guardadas en el estado
 * del widget de Glance (PreferencesGlanceStateDefinition).
 */
object WidgetConfig {

    /** Incrementos rápidos de agua que se ofrecen. */
    val WATER_STEPS = listOf(100, 200, 250, 330, 500)
    const val DEFAULT_WATER_STEP_ML = 250
    /**
     * This key name is what is saved for each widget, so renaming it makes existing widgets read
     * the default again.
     */
    private val KEY_WATER_STEP_ML = intPreferencesKey("cfgWaterStepMl")

    /**
     * A widget that was never configured has no stored value, so this returns
     * DEFAULT_WATER_STEP_ML (250).
     */
    suspend fun waterStepMl(context: Context, id: GlanceId): Int =
        getAppWidgetState(context, PreferencesGlanceStateDefinition, id)[KEY_WATER_STEP_ML]
            ?: DEFAULT_WATER_STEP_ML

    suspend fun setWaterStepMl(context: Context, id: GlanceId, ml: Int) {
        updateAppWidgetState(context, id) { it[KEY_WATER_STEP_ML] = ml }
    }

    /** Qué tira muestra el widget de dieta: "auto" o un slot concreto. */
    const val DIET_SLOT_AUTO = "auto"
    val DIET_SLOTS = listOf(DIET_SLOT_AUTO, "breakfast", "lunch", "dinner")
    private val KEY_DIET_SLOT = stringPreferencesKey("cfgDietSlot")

    /**
     * Falls back to DIET_SLOT_AUTO when no slot has been saved for this widget.
     */
    suspend fun dietSlot(context: Context, id: GlanceId): String =
        getAppWidgetState(context, PreferencesGlanceStateDefinition, id)[KEY_DIET_SLOT]
            ?: DIET_SLOT_AUTO

    suspend fun setDietSlot(context: Context, id: GlanceId, slot: String) {
        updateAppWidgetState(context, id) { it[KEY_DIET_SLOT] = slot }
    }
}
