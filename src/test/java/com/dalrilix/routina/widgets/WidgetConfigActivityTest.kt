/*
 * Starts the configuration screen the way the launcher does, with the configure action and a
 * widget id. Water widgets get step options with 250 ml preselected. Diet widgets get their slots
 * with the automatic option preselected. Saving stores the choice for that widget id and returns
 * RESULT_OK. Without an id the screen finishes at once as canceled.
 */
package com.dalrilix.routina.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.dalrilix.routina.R
import com.dalrilix.routina.RoutinaTest
import com.dalrilix.routina.widgets.config.WidgetConfig
import com.dalrilix.routina.widgets.config.WidgetConfigActivity
import com.dalrilix.routina.widgets.diet.DietWidgetReceiver
import com.dalrilix.routina.widgets.water.WaterWidgetReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WidgetConfigActivityTest : RoutinaTest() {
    private fun configure(appWidgetId: Int?): WidgetConfigActivity {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setClass(context, WidgetConfigActivity::class.java)
        // A null id leaves the extra out entirely, which is the missing-id case.
        appWidgetId?.let { intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) }
        val activity = Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
        // Waits until options appear, or until the screen finishes, which is the outcome when the
        // id is missing.
        pump { activity.isFinishing || activity.options().isNotEmpty() }
        return activity
    }

    /**
     * Returns empty when the group is absent, as on a finished screen. Every child must be a
     * RadioButton or the cast fails.
     */
    private fun Activity.options(): List<RadioButton> =
        findViewById<RadioGroup>(R.id.widgetConfigOptions)?.let { group ->
            (0 until group.childCount).map { group.getChildAt(it) as RadioButton }
        }.orEmpty()

    /**
     * Throws unless exactly one option is checked.
     */
    private fun Activity.checked() = options().single { it.isChecked }.text

    @Test
    fun waterWidgetSavesTheChosenStep() {
        val id = place(WaterWidgetReceiver::class.java)
        val activity = configure(id)
        assertEquals(listOf("100 ml", "200 ml", "250 ml", "330 ml", "500 ml"), activity.options().map { it.text })
        assertEquals("250 ml", activity.checked())

        // Queued before Save for the water request that follows saving.
        reply("""{"todayMl": 0}""")
        // The last option is 500 ml, which is checked against the stored step below.
        activity.options().last().performClick()
        activity.findViewById<View>(R.id.widgetConfigSave).performClick()
        pump { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(500, runBlocking { WidgetConfig.waterStepMl(context, glanceId(id)) })
    }

    @Test
    fun dietWidgetOffersItsSlots() {
        val activity = configure(place(DietWidgetReceiver::class.java))
        assertEquals(listOf("Next meal (auto)", "Breakfast", "Lunch", "Dinner"), activity.options().map { it.text })
        assertEquals("Next meal (auto)", activity.checked())
    }

    @Test
    fun noWidgetIdIsCanceled() {
        val activity = configure(null)
        // The screen finishes without any user action when no widget id is given.
        assertEquals(true, activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
