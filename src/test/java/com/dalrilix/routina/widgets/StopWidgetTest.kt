/*
 * Checks that the stop widget's single text and its click target follow the device token. When
 * linked, it prompts for a reflection and opens the note screen. Once the token is cleared, it
 * asks to link and opens the main activity.
 */
package com.dalrilix.routina.widgets

import com.dalrilix.routina.MainActivity
import com.dalrilix.routina.RoutinaTest
import com.dalrilix.routina.device.DeviceTokenStore
import com.dalrilix.routina.widgets.stop.StopInputActivity
import com.dalrilix.routina.widgets.stop.StopWidget
import com.dalrilix.routina.widgets.stop.StopWidgetReceiver
import org.junit.Assert.assertEquals
import org.junit.Test

class StopWidgetTest : RoutinaTest() {
    @Test
    fun promptOpensTheNoteWhenLinkedElseTheLinkMessageOpensTheApp() {
        val id = place(StopWidgetReceiver::class.java)
        assertEquals(listOf("jot a reflection"), show(StopWidget(), id))
        click(id, "jot a reflection")
        assertEquals(StopInputActivity::class.java.name, opened().component?.className)

        // The same widget id is rendered again, so the content follows the token at render time,
        // not at placement.
        DeviceTokenStore.clear(context)
        assertEquals(listOf("open Routina to link this device"), show(StopWidget(), id))
        click(id, "open Routina to link this device")
        assertEquals(MainActivity::class.java.name, opened().component?.className)
    }
}
