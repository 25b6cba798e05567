/*
 * Checks how QuickApiClient.getWaterTotal turns a server status and body into a QuickResult. A 401
 * becomes Unauthorized. A 403 with scope_missing becomes ScopeMissing, and any other 403 keeps its
 * raw body. A bodiless 503 becomes a message with the code, and an empty 200 counts as zero.
 */
package com.dalrilix.routina.net

import com.dalrilix.routina.RoutinaTest
import com.dalrilix.routina.device.DeviceTokenStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class QuickApiClientTest : RoutinaTest() {
    /**
     * Blocks on the suspending call so each assertion sees the finished result.
     */
    private fun water(): QuickResult<Int> = runBlocking { QuickApiClient.getWaterTotal(context) }

    @Test
    fun mapsTheAnswerToAResult() {
        reply("""{"error": "scope_missing"}""", 401)
        assertEquals(QuickResult.Unauthorized, water())
        assertEquals("Bearer tok", request().getHeader("Authorization"))
        reply("""{"error": "scope_missing"}""", 403)
        assertEquals(QuickResult.ScopeMissing, water())
        reply("""{"error": "forbidden"}""", 403)
        // The error text here is the response body itself, unparsed.
        assertEquals(QuickResult.Error("""{"error": "forbidden"}"""), water())
        reply("", 503)
        assertEquals(QuickResult.Error("request failed (503)"), water())
        reply("", 200)
        assertEquals(QuickResult.Success(0), water())
    }

    @Test
    fun noTokenSendsNothingAndADeadAddressIsOffline() {
        goOffline()
        assertEquals(QuickResult.Offline, water())
        DeviceTokenStore.clear(context)
        // Offline is still in force here, yet the result is LoggedOut, so the missing token is
        // checked before any network attempt.
        assertEquals(QuickResult.LoggedOut, water())
    }
}
