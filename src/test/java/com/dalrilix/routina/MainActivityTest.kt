package com.dalrilix.routina

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.WorkManager
import com.dalrilix.routina.device.DeviceTokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : RoutinaTest() {
    /** Opens the app with [address]; returns the page that it loads. */
    private fun open(address: String): String {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(address), context, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        return shadowOf(content.getChildAt(0) as WebView).lastLoadedUrl
    }

    private fun works(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().size

    @Test
    fun linkAddressStoresTheTokenAndSchedulesTheSyncs() {
        assertEquals("https://routina.example/today", open("https://routina.example/link?token=T1"))
        assertEquals("T1", DeviceTokenStore.get(context))
        assertEquals(1, works("routina-reminders-periodic"))
        assertEquals(1, works("routina-health-connect-periodic"))
        assertEquals(1, works("routina-reminders-now"))
        assertEquals(1, works("routina-health-connect-now"))
    }

    @Test
    fun widgetTapOpensItsPage() {
        assertEquals("https://routina.example/water", open("https://routina.example/water"))
    }

    @Test
    fun linkWithoutTokenStoresNothing() {
        DeviceTokenStore.clear(context)
        assertEquals("https://routina.example/today", open("https://routina.example/link?token="))
        assertNull(DeviceTokenStore.get(context))
    }
}
