/*
 * Renders the diet widget from a three-slot server reply and checks the texts it shows. The medium
 * size lists every slot. The small size shows one slot: the one saved in WidgetConfig, else the
 * first not done. Tapping mark eaten or swap posts what the shown slot carries, then redraws from
 * a fresh reply.
 */
package com.dalrilix.routina.widgets

import com.dalrilix.routina.RoutinaTest
import com.dalrilix.routina.widgets.config.WidgetConfig
import com.dalrilix.routina.widgets.diet.DietWidget
import com.dalrilix.routina.widgets.diet.DietWidgetReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DietWidgetTest : RoutinaTest() {
    private val id by lazy { place(DietWidgetReceiver::class.java) }

    /**
     * Breakfast is always done and lunch can be switched. Dinner has no done key at all, which
     * still renders as mark eaten.
     */
    private fun slots(lunchDone: Boolean = false, dinner: String = "Soup") = """{"slots": [
        {"slot": "breakfast", "title": "Breakfast", "planMealId": "p1", "label": "Oats", "done": true},
        {"slot": "lunch", "title": "Lunch", "planMealId": "p2", "label": "Rice", "done": $lunchDone},
        {"slot": "dinner", "title": "Dinner", "planMealId": "p3", "label": "$dinner"}]}"""

    @Test
    fun mediumShowsEverySlot() {
        reply(slots())
        assertEquals(
            listOf(
                "Breakfast", "Oats", "eaten ✓", "swap", "Lunch", "Rice", "mark eaten", "swap",
                "Dinner", "Soup", "mark eaten", "swap",
            ),
            showAt(DietWidget(), id, DietWidget.MEDIUM_SIZE),
        )
    }

    @Test
    fun smallShowsTheConfiguredSlotElseTheFirstUndone() {
        reply(slots())
        // Unconfigured, the small size passes the done breakfast and shows lunch, the first slot
        // not done.
        assertEquals(listOf("Lunch", "Rice", "mark eaten", "swap"), show(DietWidget(), id))
        runBlocking { WidgetConfig.setDietSlot(context, glanceId(id), "breakfast") }
        // Each render fetches again, so a second reply is queued after saving the slot.
        reply(slots())
        assertEquals(listOf("Breakfast", "Oats", "eaten ✓", "swap"), show(DietWidget(), id))
    }

    @Test
    fun failureWithoutCacheSaysSo() {
        reply("", 500)
        // A 500 with nothing cached leaves only the failure text, no slot rows.
        assertEquals(listOf("couldn't refresh"), show(DietWidget(), id))
    }

    @Test
    fun markEatenAndSwapPostWhatTheButtonsCarry() {
        reply(slots())
        show(DietWidget(), id)
        // Discards the first render's GET so the later call() returns the tap's POST.
        call()

        // Two replies per tap: the first answers the POST, the second feeds the redraw.
        reply("{}")
        reply(slots(lunchDone = true))
        // Lunch is done in the redraw, so the small widget moves on to dinner, the next undone
        // slot.
        assertEquals(listOf("Dinner", "Soup", "mark eaten", "swap"), tap(id, "mark eaten"))
        assertEquals("""POST /api/quick/meal-eaten {"planMealId":"p2","done":true}""", call())
        call()

        // The swap answers with the new meal, and the redraw's reply shows it as dinner.
        reply("""{"planMealId": "p4", "label": "Stew"}""")
        reply(slots(lunchDone = true, dinner = "Stew"))
        assertEquals(listOf("Dinner", "Stew", "mark eaten", "swap"), tap(id, "swap"))
        assertEquals("""POST /api/quick/meal-swap {"slot":"dinner"}""", call())
    }
}
