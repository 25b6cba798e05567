/*
 * Hosts the web app in one WebView and sends every incoming address through open, which first
 * makes sure the periodic reminder and health syncs are scheduled and then loads a page on the web
 * host. Addresses arrive from the launching intent in onCreate, from later intents in onNewIntent,
 * and from in-page navigations that the WebViewClient catches. A link address with a non-blank
 * token goes to link, which stores the token, starts both syncs at once and redraws the five
 * widgets. The WebView is then sent to /today rather than to the link page.
 */
package com.dalrilix.routina

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.lifecycleScope
import com.dalrilix.routina.device.DeviceTokenStore
import com.dalrilix.routina.health.HealthSyncWorker
import com.dalrilix.routina.reminders.ReminderSyncWorker
import com.dalrilix.routina.widgets.common.WidgetLinks
import com.dalrilix.routina.widgets.diet.DietWidget
import com.dalrilix.routina.widgets.stop.StopWidget
import com.dalrilix.routina.widgets.supplements.SupplementsWidget
import com.dalrilix.routina.widgets.training.TrainingWidget
import com.dalrilix.routina.widgets.water.WaterWidget
import kotlinx.coroutines.launch

/**
 * The app: the Routina web app in a WebView, opened at the path of the intent's address
 * (/today when there is none). Opening a link address (/link?token=…) links this device.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate before open first runs; open and the client callback both need it set.
     */
    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                // The web app hands the device token over by navigating to its link address.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Returning false lets the WebView load any other address itself; after open,
                    // returning true keeps the link page from loading, since open loads /today
                    // instead.
                    if (!isLink(request.url)) return false
                    open(request.url)
                    return true
                }
            }
        }
        setContentView(web)

        // Reminders post only when notifications are permitted.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Asked only on a fresh start (savedInstanceState null), so a recreated activity
            // doesn't prompt again; below API 33 the runtime permission does not exist and the
            // request is skipped.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
        // A plain launcher start has no data, and open turns that null into /today.
        open(intent?.data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest address, so a later recreation reopens it through
        // onCreate.
        setIntent(intent)
        open(intent.data)
    }

    private fun open(address: Uri?) {
        // Runs on every open, before any link check, so an unlinked device still gets both
        // periodic syncs scheduled.
        ReminderSyncWorker.ensurePeriodic(this)
        HealthSyncWorker.ensurePeriodic(this)

        var path = address?.takeIf { it.host == WEB_HOST }?.path?.takeIf { it.length > 1 } ?: "/today"
        if (path == LINK_PATH) {
            // A missing or blank token (…/link?token=) stores nothing, yet the address still lands
            // on /today.
            address?.getQueryParameter("token")?.takeIf { it.isNotBlank() }?.let { link(it) }
            path = "/today"
        }
        // The address is rebuilt from BASE_URL plus the path alone, so any query or fragment of
        // the incoming address is dropped.
        web.loadUrl(WidgetLinks.uri(path).toString())
    }

    /**
     * Exact comparison: /link/ or a link on another host loads as an ordinary page.
     */
    private fun isLink(address: Uri): Boolean = address.host == WEB_HOST && address.path == LINK_PATH

    /** Stores the token, syncs now and redraws the widgets so that they leave the link message. */
    private fun link(token: String) {
        // Saved before the syncs are enqueued, so the syncs started next find the device linked.
        DeviceTokenStore.save(this, token)
        ReminderSyncWorker.runNow(this)
        HealthSyncWorker.runNow(this)
        // updateAll suspends, so it runs in lifecycleScope and is cancelled if the activity is
        // destroyed first; each widget type redraws all of its placed instances.
        lifecycleScope.launch {
            listOf(WaterWidget(), SupplementsWidget(), TrainingWidget(), DietWidget(), StopWidget())
                .forEach { it.updateAll(this@MainActivity) }
        }
    }

    companion object {
        private const val REQUEST_NOTIFICATIONS = 1
        private const val LINK_PATH = "/link"
        /**
         * Computed once from BASE_URL, so only that host's link and page addresses are recognised.
         */
        private val WEB_HOST = WidgetLinks.uri("").host
    }
}
