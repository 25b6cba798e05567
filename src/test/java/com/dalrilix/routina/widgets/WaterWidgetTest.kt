/*
 * Checks the water widget. It shows today's total between minus and plus, in millilitres below a
 * litre and in litres with a decimal comma above. Plus posts the step saved in WidgetConfig, and
 * minus deletes the last entry. Failed fetches show the cached or zero total with a note. When
 * unlinked, it sends nothing and opens the water page.
 */
package com.dalrilix.routina.widgets

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.dalrilix.routina.RoutinaTest
import com.dalrilix.routina.device.DeviceTokenStore
import com.dalrilix.routina.widgets.config.WidgetConfig
import com.dalrilix.routina.widgets.water.WaterWidget
import com.dalrilix.routina.widgets.water.WaterWidgetReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class WaterWidgetTest : RoutinaTest() {
    private val id by lazy { place(WaterWidgetReceiver::class.java) }

    @Test
    fun showsTodaysTotalAndAddsTheConfiguredStep() {
        // The step is stored per widget id, so plus posts 500 here instead of the 250 the config
        // screen preselects.
        runBlocking { WidgetConfig.setWaterStepMl(context, glanceId(id), 500) }
        reply("""{"todayMl": 750}""")
        assertEquals(listOf("−", "750ml", "+"), show(WaterWidget(), id))
        assertEquals("GET /api/quick/water", call())

        reply("""{"todayMl": 1250}""")
        // One reply answers the POST, the other the redraw's GET.
        reply("""{"todayMl": 1250}""")
        // 1250 ml shows as 1,2 L, not 1,3: one decimal with a comma.
        assertEquals(listOf("−", "1,2 L", "+"), tap(id, "add 500ml water"))
        assertEquals("""POST /api/quick/water {"amount":500}""", call())
    }

    @Test
    fun removesTheLastEntry() {
        reply("""{"todayMl": 2500}""")
        // 2500 ml reads as 2,5 L.
        assertEquals(listOf("−", "2,5 L", "+"), show(WaterWidget(), id))
        call()
        reply("""{"todayMl": 2000}""")
        reply("""{"todayMl": 2000}""")
        // A whole number of litres drops the decimal: 2000 ml shows as 2 L.
        assertEquals(listOf("−", "2 L", "+"), tap(id, "remove last water"))
        assertEquals("DELETE /api/quick/water", call())
    }

    @Test
    fun offlineShowsTheCachedTotalElseCouldNotRefresh() {
        val large = DpSize(250.dp, 110.dp)
        reply("boom", 500)
        // With nothing cached, a failure still draws the buttons around 0ml and adds the failure
        // text.
        assertEquals(listOf("water", "−", "0ml", "+", "couldn't refresh"), showAt(WaterWidget(), id, large))
        reply("""{"todayMl": 750}""")
        assertEquals(listOf("water", "−", "750ml", "+"), showAt(WaterWidget(), id, large))
        goOffline()
        // Offline keeps the last good total and shows the offline note instead of the failure
        // text.
        assertEquals(listOf("water", "−", "750ml", "+", "not live - offline"), showAt(WaterWidget(), id, large))
    }

    @Test
    fun unlinkedShowsTheLinkMessage() {
        DeviceTokenStore.clear(context)
        assertEquals(listOf("open Routina to link this device"), show(WaterWidget(), id))
        assertEquals(0, server.requestCount)
        click(id, "open Routina to link this device")
        assertEquals("https://routina.example/water", opened().dataString)
    }
}
