package com.dalrilix.routina.widgets.supplements

import androidx.datastore.preferences.core.stringPreferencesKey

// Última lista recibida en JSON; se usa como caché cuando no hay conexión.
internal val KEY_SUPPLEMENTS_JSON = stringPreferencesKey("supplementsJson")
