/*
 * Checks the training widget. The large size shows a header, then the title and detail from
 * today-training, and keeps them offline with a note. A rest kind shows only Rest day. A 500 with
 * no cache shows the failure text. A 401 shows the link message and removes the token.
 */
package com.dalrilix.routina.widgets

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.dalrilix.routina.RoutinaTest
import com.dalrilix.routina.device.DeviceTokenStore
import com.dalrilix.routina.widgets.training.TrainingWidget
import com.dalrilix.routina.widgets.training.TrainingWidgetReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TrainingWidgetTest : RoutinaTest() {
    private val id by lazy { place(TrainingWidgetReceiver::class.java) }

    @Test
    fun showsTitleAndDetailThenTheCacheOffline() {
        // This size is large enough for the training header line.
        val large = DpSize(250.dp, 130.dp)
        reply("""{"title": "Legs", "kind": "strength", "detail": "5x5 squats"}""")
        assertEquals(listOf("training", "Legs", "5x5 squats"), showAt(TrainingWidget(), id, large))
        assertEquals("GET /api/quick/today-training", call())
        goOffline()
        assertEquals(
            listOf("training", "Legs", "5x5 squats", "not live - offline"),
            showAt(TrainingWidget(), id, large),
        )
    }

    @Test
    fun restKindShowsRestDay() {
        reply("""{"title": "Mobility", "kind": "rest"}""")
        // A rest kind hides the title and detail; only Rest day is shown.
        assertEquals(listOf("Rest day"), show(TrainingWidget(), id))
    }

    @Test
    fun failureWithoutCacheSaysSoAndNoRestDay() {
        // A failed fetch must not fall back to the Rest day text.
        reply("", 500)
        assertEquals(listOf("couldn't refresh"), show(TrainingWidget(), id))
    }

    @Test
    fun unauthorizedClearsTheToken() {
        reply("", 401)
        assertEquals(listOf("open Routina to link this device"), show(TrainingWidget(), id))
        assertFalse(DeviceTokenStore.hasToken(context))
    }
}
