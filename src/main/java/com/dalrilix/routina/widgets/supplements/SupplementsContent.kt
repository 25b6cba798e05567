package com.dalrilix.routina.widgets.supplements

import androidx.compose.runtime.Composable
import androidx.glance.layout.ColumnScope
import com.dalrilix.routina.widgets.common.WidgetMessage

// Card body shown while the supplements are still loading.
internal val LoadingContent: @Composable ColumnScope.() -> Unit = { WidgetMessage("loading…") }

// Card body shown when there are no active supplements.
internal val EmptyContent: @Composable ColumnScope.() -> Unit = { WidgetMessage("no active supplements") }
