/*
 * Drives the note screen by typing, tapping Save and waiting for an outcome. A note is trimmed and
 * posted, then the screen closes. A blank note closes without a request. Offline keeps the screen
 * and the typed text. A 401 closes the screen and removes the device token.
 */
package com.dalrilix.routina.widgets

import android.view.View
import android.widget.EditText
import com.dalrilix.routina.R
import com.dalrilix.routina.RoutinaTest
import com.dalrilix.routina.device.DeviceTokenStore
import com.dalrilix.routina.widgets.stop.StopInputActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class StopInputActivityTest : RoutinaTest() {
    /** Types [note], taps Save and waits for a toast or the end of the screen. */
    private fun save(note: String): StopInputActivity {
        val activity = Robolectric.buildActivity(StopInputActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.stopInputText).setText(note)
        activity.findViewById<View>(R.id.stopInputSave).performClick()
        // Waits for either outcome: success and blank notes finish the screen, while offline only
        // shows a toast.
        pump { activity.isFinishing || ShadowToast.getLatestToast() != null }
        return activity
    }

    @Test
    fun postsTheNoteAndSaysSetDown() {
        reply("{}")
        // Leading and trailing spaces are trimmed before posting, as the request body in this test
        // shows.
        assertTrue(save("  rushed through lunch ").isFinishing)
        assertEquals("set down.", ShadowToast.getTextOfLatestToast())
        assertEquals("""POST /api/quick/stop-note {"text":"rushed through lunch"}""", call())
    }

    @Test
    fun blankNoteJustCloses() {
        // Only spaces trims to empty, so the screen closes without contacting the server.
        assertTrue(save("   ").isFinishing)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun offlineKeepsTheText() {
        goOffline()
        val activity = save("later")
        // The screen stays open with the text as typed so the user can tap Save again.
        assertFalse(activity.isFinishing)
        assertEquals("no connection - not saved, try again", ShadowToast.getTextOfLatestToast())
        assertEquals("later", activity.findViewById<EditText>(R.id.stopInputText).text.toString())
    }

    @Test
    fun unauthorizedClearsTheToken() {
        reply("", 401)
        // Even on a 401 the screen closes rather than offering a retry.
        assertTrue(save("note").isFinishing)
        assertFalse(DeviceTokenStore.hasToken(context))
    }
}
