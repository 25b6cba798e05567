package com.dalrilix.routina.widgets.config

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.lifecycle.lifecycleScope
import com.dalrilix.routina.R
import com.dalrilix.routina.widgets.diet.DietWidget
import com.dalrilix.routina.widgets.water.WaterWidget
import kotlinx.coroutines.launch

/**
 * Pantalla de configuración que Android abre al colocar un widget.
 *
 * El usuario elige el paso de agua (ml) o el slot de dieta que mostrará ESE widget, y al guardar se
 * persiste por widget (ver [WidgetConfig]) y se refresca.
 *
 * No usa Compose: el contenido se crea con una vista XML que usa el tema de la activity.
 *
 * Contrato:
 *  - Devuelve `RESULT_OK` con `EXTRA_APPWIDGET_ID` al guardar (o si el widget no es de un tipo conocido);
 *    al cancelar, `RESULT_CANCELED` y el sistema descarta el widget pendiente.
 */
class WidgetConfigActivity : AppCompatActivity() {

    private enum class Kind { WATER, DIET }

    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private var kind: Kind? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Por defecto "cancelado": si el sistema la descarta sin elegir, el widget no se instala.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))

        // No usable id means nothing to configure. The canceled result set above is what gets
        // returned.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        // Identifica qué tipo de widget se está colocando para mostrar sus opciones.
        kind = kindOf(appWidgetId) ?: run {
            // No corresponde a un widget conocido: termina aplicando defaults.
            saveResultAndFinish()
            return
        }

        setContentView(R.layout.activity_widget_config)
        // Safe to force-unwrap because kind was assigned just above. Rendering runs in a coroutine
        // because resolving the Glance id suspends.
        lifecycleScope.launch { render(kind!!) }
    }

    /** Consulta el proveedor del widget para saber si es el de agua o el de dieta. */
    private fun kindOf(appWidgetId: Int): Kind? {
        val cls = AppWidgetManager.getInstance(this)?.getAppWidgetInfo(appWidgetId)
            ?.provider?.className ?: return null
        return when {
            // Matches on the provider class name suffix. A missing widget info or provider yields
            // null.
            cls.endsWith("WaterWidgetReceiver") -> Kind.WATER
            cls.endsWith("DietWidgetReceiver") -> Kind.DIET
            else -> null
        }
    }

    private suspend fun render(kind: Kind) {
        // A failed lookup becomes null, and the screen then preselects the defaults "250" or
        // "auto" instead of the stored value.
        val glanceId = runCatching {
            GlanceAppWidgetManager(this).getGlanceIdBy(appWidgetId)
        }.getOrNull()

        val group = findViewById<RadioGroup>(R.id.widgetConfigOptions)
        val title = findViewById<TextView>(R.id.widgetConfigTitle)

        // Opciones a elegir: valor que se guarda + etiqueta visible.
        val (options, defaultValue) = when (kind) {
            Kind.WATER -> {
                title.text = getString(R.string.widget_config_water_title)
                val options = WidgetConfig.WATER_STEPS.map { it.toString() to "$it ml" }
                options to (glanceId?.let { WidgetConfig.waterStepMl(this, it).toString() }
                    ?: WidgetConfig.DEFAULT_WATER_STEP_ML.toString())
            }
            Kind.DIET -> {
                title.text = getString(R.string.widget_config_diet_title)
                val options = WidgetConfig.DIET_SLOTS.map { slot ->
                    val label = if (slot == "auto") {
                        getString(R.string.widget_config_diet_auto)
                    } else {
                        slot.replaceFirstChar { c -> c.uppercase() }
                    }
                    slot to label
                }
                options to (glanceId?.let { WidgetConfig.dietSlot(this, it) } ?: "auto")
            }
        }

        // Clears earlier buttons so a repeated render doesn't duplicate options.
        group.removeAllViews()
        options.forEachIndexed { index, (value, label) ->
            val rb = RadioButton(this).apply {
                // The ids are unique within the group, for example 1000, 1001 and 1002, so
                // checkedRadioButtonId can be resolved back to the button and its tag.
                id = 1000 + index
                text = label
                tag = value
                textSize = 15f
                // These values are raw pixels, not dp.
                setPadding(paddingLeft, 18, paddingRight, 18)
                isChecked = value == defaultValue
            }
            group.addView(rb)
        }

        findViewById<Button>(R.id.widgetConfigCancel).setOnClickListener { finish() }
        findViewById<Button>(R.id.widgetConfigSave).setOnClickListener {
            // If no option is checked, for example when the stored value isn't among the options,
            // the activity closes with the RESULT_CANCELED set in onCreate.
            val selected = group.findViewById<RadioButton>(group.checkedRadioButtonId)
                ?.tag as? String ?: return@setOnClickListener finish()
            lifecycleScope.launch {
                save(kind, selected)
                saveResultAndFinish()
            }
        }
    }

    /** Persiste la elección por widget y fuerza la actualización de su contenido. */
    private suspend fun save(kind: Kind, value: String) {
        val glanceId = runCatching {
            GlanceAppWidgetManager(this).getGlanceIdBy(appWidgetId)
        }.getOrNull() ?: return
        when (kind) {
            Kind.WATER -> {
                // Non-numeric input falls back to 250, the same default render uses.
                WidgetConfig.setWaterStepMl(this, glanceId, value.toIntOrNull() ?: WidgetConfig.DEFAULT_WATER_STEP_ML)
                WaterWidget().update(this, glanceId)
            }
            Kind.DIET -> {
                WidgetConfig.setDietSlot(this, glanceId, value)
                DietWidget().update(this, glanceId)
            }
        }
    }

    private fun saveResultAndFinish() {
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }
}
