package com.dalrilix.routina.widgets

import androidx.glance.action.actionParametersOf
import com.dalrilix.routina.RoutinaTest
import com.dalrilix.routina.widgets.supplements.SUPP_CHECKED_KEY
import com.dalrilix.routina.widgets.supplements.SUPP_ID_KEY
import com.dalrilix.routina.widgets.supplements.SupplementsWidget
import com.dalrilix.routina.widgets.supplements.SupplementsWidgetReceiver
import com.dalrilix.routina.widgets.supplements.ToggleSupplementAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SupplementsWidgetTest : RoutinaTest() {
    private val id by lazy { place(SupplementsWidgetReceiver::class.java) }

    @Test
    fun listsTodaysDosesAndTicksOne() {
        val doses = """{"supplements": [{"id": "s1", "name": "Vitamin D", "schedule": "morning", "taken": true},
            {"id": "s2", "name": "Omega 3", "taken": false}]}"""
        reply(doses)
        assertEquals(listOf("✓", "Vitamin D", "○", "Omega 3"), show(SupplementsWidget(), id))
        call()

        // A row's tap runs the action with the row's id and the opposite of its taken flag.
        reply("{}")
        reply(doses.replace("false", "true"))
        val ticked = redrawn(id) {
            runBlocking {
                ToggleSupplementAction().onAction(
                    context, glanceId(id), actionParametersOf(SUPP_ID_KEY to "s2", SUPP_CHECKED_KEY to true),
                )
            }
        }
        assertEquals("""POST /api/quick/supplements {"id":"s2","checked":true}""", call())
        assertEquals(listOf("✓", "Vitamin D", "✓", "Omega 3"), ticked)
    }

    @Test
    fun emptyListShowsItsMessage() {
        reply("""{"supplements": []}""")
        assertEquals(listOf("no supplements to take today ✓"), show(SupplementsWidget(), id))
    }
}
