package com.dalrilix.routina.widgets.training

import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Per-widget cache keys, written on success and read when offline.
 */
internal val KEY_TITLE = stringPreferencesKey("title")
internal val KEY_KIND = stringPreferencesKey("kind")
internal val KEY_DETAIL = stringPreferencesKey("detail")
