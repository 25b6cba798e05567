/*
 * Opens MainActivity with link and page addresses and checks the page the WebView loads, the
 * stored token, and the unique work that linking enqueues.
 */
package com.dalrilix.routina

import androidx.work.WorkManager
import com.dalrilix.routina.device.DeviceTokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MainActivityTest : RoutinaTest() {
    /**
     * Counts the work entries under one unique work name; 1 means that work was enqueued once.
     */
    private fun works(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().size

    @Test
    fun linkAddressStoresTheTokenAndSchedulesTheSyncs() {
        // The link page is never loaded; the WebView shows /today, and the token from the query
        // has been stored.
        assertEquals("https://routina.example/today", openApp("https://routina.example/link?token=T1"))
        assertEquals("T1", DeviceTokenStore.get(context))
        assertEquals(1, works("routina-reminders-periodic"))
        assertEquals(1, works("routina-health-connect-periodic"))
        assertEquals(1, works("routina-reminders-now"))
        assertEquals(1, works("routina-health-connect-now"))
    }

    @Test
    fun widgetTapOpensItsPage() {
        assertEquals("https://routina.example/water", openApp("https://routina.example/water"))
    }

    @Test
    fun linkWithoutTokenStoresNothing() {
        // Cleared first because the base test saves the token "tok" before every test.
        DeviceTokenStore.clear(context)
        assertEquals("https://routina.example/today", openApp("https://routina.example/link?token="))
        assertNull(DeviceTokenStore.get(context))
    }
}
