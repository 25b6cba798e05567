package com.dalrilix.routina.net

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONObject

private const val BASE_URL = "https://routina.example"

internal val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

/** The string value of [name], or null when the key is absent or JSON null. */
internal fun JSONObject.optStringOrNull(name: String): String? =
    if (has(name) && !isNull(name)) getString(name) else null
