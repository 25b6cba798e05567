/*
 * Sends the quick-action requests to the backend and turns their JSON replies into typed
 * QuickResult values. Every public method goes through call, which reads the device token, builds
 * the request, runs it on the IO dispatcher and maps the status code to a QuickResult variant. The
 * method then either parses Success data into a model such as DietSlot or SupplementDose, or
 * passes any other variant on through reraise. One OkHttpClient is shared by all calls in the
 * object.
 */
package com.dalrilix.routina.net

import android.content.Context
import com.dalrilix.routina.device.DeviceTokenStore
import com.dalrilix.routina.reminders.ReminderStore
import com.dalrilix.routina.reminders.ScheduledDose
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal const val BASE_URL = "https://routina.example"

/** Where the API calls go: the JVM system property routina.baseUrl when it is set, else BASE_URL. */
private val baseUrl: String get() = System.getProperty("routina.baseUrl") ?: BASE_URL

/**
 * This is the content type of the POST bodies that call sends.
 */
internal val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

/** The string value of [name], or null when the key is absent or JSON null. */
internal fun JSONObject.optStringOrNull(name: String): String? =
    if (has(name) && !isNull(name)) getString(name) else null

// Client for the quick-action API; every request carries the stored device token
// as a bearer token.
object QuickApiClient {

  /**
   * Both timeouts are 10 seconds. A timeout surfaces as an IOException, which call reports as
   * Offline.
   */
  private val client = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .build()

  /**
   * Shared request helper: runs on Dispatchers.IO, returns LoggedOut when no device token
   * is stored, sends the bearer header, and maps HTTP status to [QuickResult].
   */
  private suspend fun call(
    context: Context,
    method: String,
    path: String,
    body: JSONObject? = null,
  ): QuickResult<JSONObject> = withContext(Dispatchers.IO) {
    // With no stored token the request is never sent, and callers get LoggedOut.
    val token = DeviceTokenStore.get(context)
      ?: return@withContext QuickResult.LoggedOut

    // The path is appended to baseUrl as it is, so each path passed in starts with a slash.
    val builder = Request.Builder()
      .url("$baseUrl$path")
      .header("Authorization", "Bearer $token")

    // GET and DELETE send no body, and a POST with a null body sends an empty JSON object. Any
    // other method throws IllegalStateException from error, which the IOException catch below does
    // not handle.
    when (method) {
      "GET" -> builder.get()
      "POST" -> builder.post((body ?: JSONObject()).toString().toRequestBody(JSON_MEDIA_TYPE))
      "DELETE" -> builder.delete()
      else -> error("unsupported method $method")
    }

    try {
      // use closes the response once the body text has been read.
      client.newCall(builder.build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        // Order matters here. 401 is checked first, and a 403 becomes ScopeMissing only when the
        // body contains the quoted "scope_missing" token. Any other 403 or failure becomes Error
        // with the body text, or with "request failed (500)" for a blank 500 body.
        when {
          response.code == 401 -> QuickResult.Unauthorized
          response.code == 403 && text.contains("\"scope_missing\"") -> QuickResult.ScopeMissing
          // A blank success body gives an empty JSONObject, so parsers fall back to their
          // defaults. A non-blank body that is not JSON throws JSONException, which is not caught
          // here.
          response.isSuccessful -> QuickResult.Success(
            if (text.isNotBlank()) JSONObject(text) else JSONObject(),
          )
          else -> QuickResult.Error(text.ifBlank { "request failed (${response.code})" })
        }
      }
    } catch (e: IOException) {
      // Network failures, including timeouts, map to Offline instead of throwing.
      QuickResult.Offline
    }
  }

  /** Re-types a non-[QuickResult.Success] [call] result for a different type parameter.
   *  Only [QuickResult.Success] holds a typed value. */
  @Suppress("UNCHECKED_CAST")
  private fun <T> reraise(result: QuickResult<JSONObject>): QuickResult<T> = when (result) {
    is QuickResult.Success -> error("reraise called on a Success result")
    is QuickResult.LoggedOut,
    is QuickResult.Unauthorized,
    is QuickResult.ScopeMissing,
    is QuickResult.Offline,
    is QuickResult.Error -> result as QuickResult<T>
  }

  /**
   * All three water calls read todayMl from the reply and use 0 when the key is absent.
   */
  suspend fun getWaterTotal(context: Context): QuickResult<Int> {
    return when (val result = call(context, "GET", "/api/quick/water")) {
      is QuickResult.Success -> QuickResult.Success(result.data.optInt("todayMl", 0))
      else -> reraise(result)
    }
  }

  /**
   * The body is {"amount": amountMl}, and the value is sent without any range check.
   */
  suspend fun addWater(context: Context, amountMl: Int): QuickResult<Int> {
    val body = JSONObject().put("amount", amountMl)
    return when (val result = call(context, "POST", "/api/quick/water", body)) {
      is QuickResult.Success -> QuickResult.Success(result.data.optInt("todayMl", 0))
      else -> reraise(result)
    }
  }

  /**
   * This is a DELETE on the same path as addWater, and it returns the reply's todayMl.
   */
  suspend fun removeLastWater(context: Context): QuickResult<Int> {
    return when (val result = call(context, "DELETE", "/api/quick/water")) {
      is QuickResult.Success -> QuickResult.Success(result.data.optInt("todayMl", 0))
      else -> reraise(result)
    }
  }

  suspend fun getSupplements(context: Context): QuickResult<List<SupplementDose>> {
    return when (val result = call(context, "GET", "/api/quick/supplements")) {
      is QuickResult.Success -> {
        // This return exits getSupplements itself, so a reply without a supplements array is a
        // successful empty list.
        val items = result.data.optJSONArray("supplements") ?: return QuickResult.Success(emptyList())
        QuickResult.Success(
          List(items.length()) { i ->
            val o = items.getJSONObject(i)
            // id and name are required, and getString throws JSONException when either is absent.
            // dose and schedule become null when missing, and taken defaults to false.
            SupplementDose(
              id = o.getString("id"),
              name = o.getString("name"),
              dose = o.optStringOrNull("dose"),
              schedule = o.optStringOrNull("schedule"),
              taken = o.optBoolean("taken", false),
            )
          },
        )
      }
      else -> reraise(result)
    }
  }

  /**
   * Only the status matters here, and the reply body is ignored.
   */
  suspend fun setSupplementTaken(context: Context, id: String, checked: Boolean): QuickResult<Unit> {
    val body = JSONObject().put("id", id).put("checked", checked)
    return when (val result = call(context, "POST", "/api/quick/supplements", body)) {
      is QuickResult.Success -> QuickResult.Success(Unit)
      else -> reraise(result)
    }
  }

  suspend fun saveStopNote(context: Context, text: String): QuickResult<Unit> {
    val body = JSONObject().put("text", text)
    return when (val result = call(context, "POST", "/api/quick/stop-note", body)) {
      is QuickResult.Success -> QuickResult.Success(Unit)
      else -> reraise(result)
    }
  }

  /**
   * title and kind are required, so a blank success body, parsed as an empty object, makes
   * getString throw JSONException.
   */
  suspend fun getTodayTraining(context: Context): QuickResult<TrainingSummary> {
    return when (val result = call(context, "GET", "/api/quick/today-training")) {
      is QuickResult.Success -> QuickResult.Success(
        TrainingSummary(
          title = result.data.getString("title"),
          kind = result.data.getString("kind"),
          detail = result.data.optStringOrNull("detail"),
        ),
      )
      else -> reraise(result)
    }
  }

  suspend fun getTodayDiet(context: Context): QuickResult<List<DietSlot>> {
    return when (val result = call(context, "GET", "/api/quick/today-diet")) {
      is QuickResult.Success -> {
        // As with supplements, a missing slots array gives an empty list. slot, title, planMealId
        // and label are required, and done defaults to false.
        val items = result.data.optJSONArray("slots") ?: return QuickResult.Success(emptyList())
        QuickResult.Success(
          List(items.length()) { i ->
            val o = items.getJSONObject(i)
            DietSlot(
              slot = o.getString("slot"),
              title = o.getString("title"),
              planMealId = o.getString("planMealId"),
              label = o.getString("label"),
              done = o.optBoolean("done", false),
            )
          },
        )
      }
      else -> reraise(result)
    }
  }

  suspend fun markMealEaten(context: Context, planMealId: String, done: Boolean): QuickResult<Unit> {
    val body = JSONObject().put("planMealId", planMealId).put("done", done)
    return when (val result = call(context, "POST", "/api/quick/meal-eaten", body)) {
      is QuickResult.Success -> QuickResult.Success(Unit)
      else -> reraise(result)
    }
  }

  /**
   * Returns call's result unchanged, so the caller parses the reply JSON itself.
   */
  suspend fun postHealthConnect(context: Context, points: JSONArray): QuickResult<JSONObject> {
    val body = JSONObject().put("points", points)
    return call(context, "POST", "/api/device/health-connect", body)
  }

  suspend fun getReminders(context: Context): QuickResult<List<ScheduledDose>> {
    return when (val result = call(context, "GET", "/api/quick/reminders")) {
      is QuickResult.Success -> {
        // A missing schedule array gives an empty list. Otherwise ReminderStore.parse turns the
        // array into doses.
        val array = result.data.optJSONArray("schedule")
        QuickResult.Success(if (array == null) emptyList() else ReminderStore.parse(array))
      }
      else -> reraise(result)
    }
  }

  /**
   * Both planMealId and label are required in the reply, so a missing key throws JSONException.
   */
  suspend fun swapMealVariant(context: Context, slot: String): QuickResult<SwapResult> {
    val body = JSONObject().put("slot", slot)
    return when (val result = call(context, "POST", "/api/quick/meal-swap", body)) {
      is QuickResult.Success -> QuickResult.Success(
        SwapResult(
          planMealId = result.data.getString("planMealId"),
          label = result.data.getString("label"),
        ),
      )
      else -> reraise(result)
    }
  }
}
