/*
 * Renders the supplements widget from a server reply. Each row shows a tick or a circle before the
 * name. Tapping a row posts its id with checked true, then redraws. An empty list and a failure
 * with no cache each have their own message.
 */
package com.dalrilix.routina.widgets

import android.app.Activity
import com.dalrilix.routina.RoutinaTest
import com.dalrilix.routina.widgets.supplements.SupplementsWidget
import com.dalrilix.routina.widgets.supplements.SupplementsWidgetReceiver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class SupplementsWidgetTest : RoutinaTest() {
    private val id by lazy { place(SupplementsWidgetReceiver::class.java) }

    @Test
    fun listsTodaysDosesAndTicksOne() {
        // Omega 3 has no schedule field, so the reply's fields beyond id, name and taken are
        // optional.
        val doses = """{"supplements": [{"id": "s1", "name": "Vitamin D", "schedule": "morning", "taken": true},
            {"id": "s2", "name": "Omega 3", "taken": false}]}"""
        reply(doses)
        assertEquals(listOf("✓", "Vitamin D", "○", "Omega 3"), show(SupplementsWidget(), id))
        call()

        // The row's tap goes through Glance's trampoline, which the system then starts.
        reply("{}")
        // The first reply answers the POST. This one feeds the redraw, with every dose now taken.
        reply(doses.replace("false", "true"))
        val ticked = redrawn(id) {
            click(id, "Omega 3")
            // The click only yields the trampoline's intent. Building that activity by its class
            // name is what runs the row's action.
            val trampoline = opened()
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(trampoline.component!!.className) as Class<Activity>, trampoline).setup()
        }
        assertEquals("""POST /api/quick/supplements {"id":"s2","checked":true}""", call())
        assertEquals(listOf("✓", "Vitamin D", "✓", "Omega 3"), ticked)
    }

    @Test
    fun emptyListShowsItsMessageAndAFailureWithoutCacheSaysSo() {
        // The failure comes first so nothing is cached yet. An empty list then gets its own
        // message, not a failure.
        reply("", 500)
        assertEquals(listOf("couldn't refresh"), show(SupplementsWidget(), id))
        reply("""{"supplements": []}""")
        assertEquals(listOf("no supplements to take today ✓"), show(SupplementsWidget(), id))
    }
}
