package com.dalrilix.routina

import com.dalrilix.routina.device.DeviceTokenStore
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before

/** A device linked with the token "tok", whose API calls go to a local server. */
abstract class RoutinaTest : RoutinaHost() {
    protected val server = MockWebServer()

    @Before
    fun startUp() {
        server.start()
        System.setProperty("routina.baseUrl", server.url("/").toString().removeSuffix("/"))
        DeviceTokenStore.save(context, "tok")
    }

    @After
    fun shutDown() {
        System.clearProperty("routina.baseUrl")
        server.shutdown()
    }

    protected fun reply(body: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    protected fun request(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    /** "METHOD /path body" of the next request. */
    protected fun call(): String = request().let { "${it.method} ${it.path} ${it.body.readUtf8()}".trim() }

    /** Points the client at an address where nothing listens. */
    protected fun goOffline() = System.setProperty("routina.baseUrl", "http://127.0.0.1:9")
}
