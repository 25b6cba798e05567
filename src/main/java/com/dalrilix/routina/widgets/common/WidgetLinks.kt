package com.dalrilix.routina.widgets.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.glance.action.Action
import androidx.glance.appwidget.action.actionStartActivity
import com.dalrilix.routina.MainActivity
import com.dalrilix.routina.net.BASE_URL

/** Addresses in the web app, opened in [MainActivity]. */
object WidgetLinks {
    fun uri(path: String): Uri = Uri.parse(BASE_URL + path)

    /** The tap action that shows [path] of the web app. */
    fun open(context: Context, path: String): Action =
        actionStartActivity(Intent(Intent.ACTION_VIEW, uri(path), context, MainActivity::class.java))
}
