package com.dalrilix.routina.widgets.supplements

import androidx.datastore.preferences.core.stringKey

// Última lista recibida en JSON; se usa como caché cuando no hay conexión.
internal val KEY_SUPPLEMENTS_JSON = stringKey("supplementsJson")
