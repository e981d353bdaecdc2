/*
 * AiClient against a loopback HTTP server: the request it sends and the reply it returns, and an
 * error body that carries the key.
 */
package com.brararix.solvboard.ai

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class AiClientTest {
    /**
     * A fixed key, so the tests can check the Authorization header and search error text for it.
     */
    private val key = "sk-test-0123456789abcdef"
    /**
     * The status code and body the server sends back; each test sets them before calling the
     * client.
     */
    private var code = 200
    private var reply = ""
    /**
     * Each request adds three entries in order: method and path, Authorization header, body.
     * Request n therefore fills indexes 3n to 3n+2.
     */
    private val seen = ArrayList<String>()
    /**
     * Port 0 lets the OS pick a free port, which is read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            seen += ex.requestMethod + " " + ex.requestURI.path
            seen += ex.requestHeaders.getFirst("Authorization").orEmpty()
            seen += ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val out = reply.toByteArray()
            ex.sendResponseHeaders(code, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/v1/chat/completions"
    /**
     * Only the chat completions URL is given; the test expects models() to reach /v1/models on the
     * same host.
     */
    private val client = AiClient(AiPreset("openai", "OpenAI", "openai", url, "m1", false, true), url, "m1", key)

    @After fun stop() = server.stop(0)

    @Test fun asksAndListsModels() {
        reply = """{"choices":[{"message":{"content":"Hello"}}]}"""
        assertEquals("Hello", client.ask("sys", "hi there"))
        assertEquals("POST /v1/chat/completions", seen[0])
        assertEquals("Bearer $key", seen[1])
        val body = JSONObject(seen[2])
        assertEquals("m1", body.getString("model"))
        val msgs = body.getJSONArray("messages")
        assertEquals("sys", msgs.getJSONObject(0).getString("content"))
        // The user's text goes as a list of content parts, not as a plain string.
        assertEquals("hi there", msgs.getJSONObject(1).getJSONArray("content").getJSONObject(0).getString("text"))

        reply = """{"data":[{"name":"b"},{"name":"a"}]}"""
        // Model names come back sorted: the reply lists b before a, but the result lists a first.
        assertEquals(listOf("a", "b"), client.models())
        // Index 3 is the first entry of the second request, the GET for the model list.
        assertEquals("GET /v1/models", seen[3])
    }

    @Test fun errorBodyLosesTheKey() {
        code = 401
        // The 401 body holds both the full key and a masked form of it.
        reply = """{"error":"Incorrect API key provided: $key (sk-tes*******cdef)"}"""
        try {
            client.ask("sys", "hi"); fail()
        } catch (e: AiException) {
            val m = e.message.orEmpty()
            assertTrue(m, m.startsWith("AI service error 401: ") && "Incorrect API key" in m)
            // Neither the full key nor the masked prefix may remain in the exception message.
            assertFalse(m, key in m || "sk-tes" in m)
        }
    }
}
