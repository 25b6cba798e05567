package com.dalrilix.routina

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalrilix.routina.stubs.AndroidKeyStoreStub
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Robolectric as the app's host: the device keystore's stand-in and WorkManager's test set-up,
 * and the home screen's part: placing, updating, reading and tapping widgets.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RoutinaHost {
    protected val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun startHost() {
        AndroidKeyStoreStub.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    /**
     * Places a widget of [receiver] on the home screen; returns its app widget id, new in every
     * test, as Glance keeps each widget's state and session in memory.
     */
    protected fun place(receiver: Class<*>): Int {
        val id = ++lastWidgetId
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, receiver) }
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        manager.addInstalledProvider(info)
        manager.addBoundWidget(id, info)
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        return id
    }

    protected fun glanceId(appWidgetId: Int): GlanceId =
        runBlocking { GlanceAppWidgetManager(context).getGlanceIdBy(appWidgetId) }

    /** Updates the placed widget as the system would; returns the texts it shows (its smallest size). */
    protected fun show(widget: GlanceAppWidget, appWidgetId: Int): List<String> =
        redrawn(appWidgetId) { runBlocking { widget.update(context, glanceId(appWidgetId)) } }

    /** The texts that [widget] shows at [size]. */
    protected fun showAt(widget: GlanceAppWidget, appWidgetId: Int, size: DpSize): List<String> =
        texts(runBlocking { widget.compose(context, glanceId(appWidgetId), size = size) }
            .apply(context, FrameLayout(context)))

    /** Taps the view showing [label] (a text or a content description). */
    protected fun click(appWidgetId: Int, label: String) {
        val shown = find(widgetView(appWidgetId), label) ?: error("no \"$label\" shown")
        generateSequence(shown) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    /** Taps the view showing [label]; returns the texts of the widget that the tap redraws. */
    protected fun tap(appWidgetId: Int, label: String): List<String> = redrawn(appWidgetId) { click(appWidgetId, label) }

    protected val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    /** The armed alarms: each dose's alarm address to its trigger time. */
    protected fun armed(): Map<String, Long> =
        alarms.scheduledAlarms.associate { shadowOf(it.operation).savedIntent.dataString to it.triggerAtTime }

    /** Opens the app with [address], as a link or a widget hands it over; returns the page that it loads. */
    protected fun openApp(address: String): String {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(address), context, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        return shadowOf(content.getChildAt(0) as WebView).lastLoadedUrl
    }

    /** The activity that the app started last. */
    protected fun opened(): Intent = shadowOf(context as Application).nextStartedActivity

    /**
     * Runs [action], then waits until the widget is drawn anew. Glance keeps a widget's session
     * open after drawing it, and an update then redraws without running provideGlance; the session
     * is ended first, as its timeout ends it on a device.
     */
    protected fun redrawn(appWidgetId: Int, action: () -> Unit): List<String> {
        WorkManager.getInstance(context).cancelUniqueWork("appWidget-$appWidgetId").result.get()
        pump(25) { false } // the ended session lets go of the widget
        val before = widgetView(appWidgetId)
        action()
        check(pump { widgetView(appWidgetId).let { it != null && it !== before } }) { "widget $appWidgetId was not drawn" }
        return texts(widgetView(appWidgetId)!!)
    }

    /** Lets background work and the main looper run until [done]; false if it never was. */
    protected fun pump(steps: Int = 1000, done: () -> Boolean): Boolean {
        repeat(steps) {
            if (done()) return true
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        return done()
    }

    private fun widgetView(appWidgetId: Int): View? =
        shadowOf(AppWidgetManager.getInstance(context)).getViewFor(appWidgetId)

    private fun find(view: View?, label: String): View? = when {
        view == null -> null
        view.contentDescription == label || (view as? TextView)?.text?.toString() == label -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), label) }
        else -> null
    }

    /** The visible texts, after a layout so that lists make their rows. */
    private fun texts(root: View): List<String> {
        val spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY)
        root.measure(spec, spec)
        root.layout(0, 0, 1000, 1000)
        fun collect(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
            else -> emptyList()
        }
        return collect(root)
    }

    private companion object {
        var lastWidgetId = 0
    }
}
