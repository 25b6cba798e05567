package com.dalrilix.routina

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Intent
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalrilix.routina.reminders.ReminderStore
import com.dalrilix.routina.widgets.diet.DietWidgetReceiver
import com.dalrilix.routina.widgets.stop.StopWidgetReceiver
import com.dalrilix.routina.widgets.supplements.SupplementsWidgetReceiver
import com.dalrilix.routina.widgets.training.TrainingWidgetReceiver
import com.dalrilix.routina.widgets.water.WaterWidgetReceiver
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Test
import org.robolectric.shadows.ShadowBroadcastPendingResult

/**
 * Starts the app in Robolectric, its host here, against the server that `-Droutina.baseUrl` names
 * (README, "Start"); a start, not a test: it asserts nothing, and plain `mvn test` doesn't run it.
 * Places the five widgets, opens the app with a link address of stubs/server/seed.json's token
 * dev-phone-token, lets the syncs run and prints what the app then shows.
 */
class StartRoutina : RoutinaHost() {
    private val receivers = listOf(
        WaterWidgetReceiver::class.java, SupplementsWidgetReceiver::class.java, TrainingWidgetReceiver::class.java,
        DietWidgetReceiver::class.java, StopWidgetReceiver::class.java,
    )

    /** Delivers APPWIDGET_UPDATE for [appWidgetId] to [receiver] alone, as the system does. */
    private fun update(receiver: Class<out BroadcastReceiver>, appWidgetId: Int) {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, receiver)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        val pending = ShadowBroadcastPendingResult::class.java.declaredMethods.single { it.name == "create" }
            .apply { isAccessible = true }.invoke(null, 0, null, null, false) as BroadcastReceiver.PendingResult
        receiver.getDeclaredConstructor().newInstance().apply { pendingResult = pending }.onReceive(context, intent)
    }

    @Test
    fun start() {
        val widgets = receivers.associateWith { place(it) }
        widgets.forEach { (receiver, id) -> redrawn(id) { update(receiver, id) } }

        val page = openApp("https://routina.example/link?token=dev-phone-token")

        // The network is there: the syncs that the link enqueued run.
        val workManager = WorkManager.getInstance(context)
        val syncs = workManager.getWorkInfos(
            WorkQuery.fromUniqueWorkNames("routina-reminders-now", "routina-health-connect-now"),
        ).get().map { it.id }
        syncs.forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it) }
        pump { syncs.all { workManager.getWorkInfoById(it).get()!!.state.isFinished } }

        println("page: $page")
        widgets.forEach { (receiver, id) ->
            println("${receiver.simpleName}: ${redrawn(id) { update(receiver, id) }.joinToString(" | ")}")
        }
        val alarms = armed()
        val time = SimpleDateFormat("EEE yyyy-MM-dd HH:mm")
        ReminderStore.load(context).forEach { dose ->
            val next = alarms["routina-reminder://${dose.kind}/${dose.id}"]
            println("reminder ${dose.name}, ${dose.detail} at ${dose.at}: next alarm ${next?.let { time.format(Date(it)) } ?: "none"}")
        }
    }
}
