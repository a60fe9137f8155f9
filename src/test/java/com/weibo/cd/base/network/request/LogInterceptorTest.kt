/*
 * Sends requests through an OkHttp client whose only added interceptor is LogInterceptor. The
 * requests go to a local server that answers /ping with 200 "pong" and every other path with 404
 * "none", and to a port with no listener. It then reads the log lines recorded under the "Request"
 * tag. It checks the level and text for the request line, a success, an HTTP error and a
 * connection failure.
 */
package com.weibo.cd.base.network.request

import android.util.Log
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LogInterceptorTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One root context catches every path, so /nothing also gets its 404 here.
        createContext("/") { ex ->
            val found = ex.requestURI.path == "/ping"
            val body = (if (found) "pong" else "none").toByteArray()
            ex.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val client = OkHttpClient.Builder().addInterceptor(LogInterceptor()).build()

    @After
    fun stop() = server.stop(0)

    /**
     * use closes the response; OkHttp gives a non-null body for a response returned by execute().
     */
    private fun get(url: String) = client.newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.string() }

    @Test
    fun logsRequestLineAndStatus() {
        assertEquals("pong", get("$base/ping"))
        get("$base/nothing")
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // Nothing listens on the freed port, so execute throws; the interceptor is expected to
        // have logged the failure by then.
        assertThrows(IOException::class.java) { get("http://127.0.0.1:$closedPort/ping") }

        val logs = ShadowLog.getLogsForTag("Request")
        // Outgoing requests log at DEBUG; successes log at INFO with status, URL and a
        // parenthesised part whose contents are not checked.
        assertTrue(logs.any { it.type == Log.DEBUG && it.msg == "--> GET $base/ping" })
        assertTrue(logs.any { it.type == Log.INFO && it.msg.startsWith("<-- 200 OK $base/ping (") })
        // A 404 is logged at ERROR even though OkHttp returns it as an ordinary response.
        assertTrue(logs.any { it.type == Log.ERROR && it.msg.startsWith("<-- 404 Not Found $base/nothing") })
        assertTrue(logs.any { it.type == Log.ERROR && it.msg.startsWith("<-- FAILED: http://127.0.0.1:$closedPort/ping") })
    }
}
