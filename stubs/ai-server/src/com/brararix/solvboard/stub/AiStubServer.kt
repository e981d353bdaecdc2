/*
 * Stand-in for an AI model service, for runs and tests only: no model can be had here. It speaks
 * the OpenAI-style routes that ai/AiClient.kt calls, on the loopback address alone: GET …/models
 * lists the names it was made with, and POST …/chat/completions answers from the request itself.
 * The answer is the text of the last user message, echoed; when that message asks for the quiz
 * JSON of ai/Quiz.kt, the answer is that JSON, one question per line of its <board_text>. Every
 * request is kept in [requests] so a test can look at what was sent.
 * Start it in a test with AiStubServer().start(0), or from the command line with a port argument.
 */
package com.brararix.solvboard.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class AiStubServer(private val models: List<String> = listOf("stub-echo")) {

    /** One request as received: method, path, Authorization header (or null) and body. */
    class Seen(val method: String, val path: String, val authorization: String?, val body: String)

    val requests = CopyOnWriteArrayList<Seen>()
    private val count = AtomicInteger()
    private var server: HttpServer? = null

    /** The bound port, once started. */
    val port: Int get() = server?.address?.port ?: -1
    /** The chat address to type in the assistant settings. */
    val chatUrl: String get() = "http://127.0.0.1:$port/v1/chat/completions"

    /** Binds 127.0.0.1:[port] (0 picks a free port) and starts serving. */
    fun start(port: Int = 0): AiStubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.start()
        server = s
        return this
    }

    fun stop() { server?.stop(0); server = null }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = ex.requestURI.path
        requests.add(Seen(ex.requestMethod, path, ex.requestHeaders.getFirst("Authorization"), body))
        when {
            ex.requestMethod == "GET" && path.endsWith("/models") -> send(ex, 200, JSONObject()
                .put("object", "list")
                .put("data", JSONArray().apply {
                    for (m in models) put(JSONObject().put("id", m).put("object", "model").put("owned_by", "stub"))
                }))
            ex.requestMethod == "POST" && path.endsWith("/chat/completions") -> {
                val req = try { JSONObject(body) } catch (e: Exception) {
                    send(ex, 400, error("The body is not JSON: ${e.message}")); return
                }
                val (text, images) = lastUser(req)
                val reply = quiz(text) ?: text
                send(ex, 200, JSONObject()
                    .put("id", "chatcmpl-stub-" + count.incrementAndGet())
                    .put("object", "chat.completion")
                    .put("created", System.currentTimeMillis() / 1000)
                    .put("model", req.optString("model"))
                    .put("choices", JSONArray().put(JSONObject()
                        .put("index", 0)
                        .put("message", JSONObject().put("role", "assistant").put("content", reply))
                        .put("finish_reason", "stop")))
                    .put("usage", JSONObject().put("prompt_tokens", text.length / 4 + images)
                        .put("completion_tokens", reply.length / 4)))
            }
            else -> send(ex, 404, error("No route ${ex.requestMethod} $path"))
        }
    }

    /** Text of the last user message (string or text parts) and how many images it carried. */
    private fun lastUser(req: JSONObject): Pair<String, Int> {
        val msgs = req.optJSONArray("messages") ?: JSONArray()
        for (i in msgs.length() - 1 downTo 0) {
            val m = msgs.optJSONObject(i) ?: continue
            if (m.optString("role") != "user") continue
            val c = m.opt("content")
            if (c is String) return c to 0
            if (c is JSONArray) {
                val parts = (0 until c.length()).mapNotNull { c.optJSONObject(it) }
                return parts.filter { it.optString("type") == "text" }.joinToString("\n") { it.optString("text") } to
                    parts.count { it.optString("type") == "image_url" }
            }
        }
        return "" to 0
    }

    /** For a quiz request: one question per line of <board_text>, up to the count asked for. */
    private fun quiz(text: String): String? {
        if ("\"questions\"" !in text) return null
        val board = Regex("<board_text>\\n?([\\s\\S]*?)\\n?</board_text>").find(text)?.groupValues?.get(1) ?: return null
        val n = Regex("Write (\\d+)").find(text)?.groupValues?.get(1)?.toInt() ?: 5
        val qs = JSONArray()
        for (line in board.lines().map { it.trim() }.filter { it.isNotEmpty() }.take(n))
            qs.put(JSONObject().put("q", "Is this on the board: $line")
                .put("options", JSONArray().put(line).put("not: $line"))
                .put("answer", 0))
        return JSONObject().put("questions", qs).toString()
    }

    private fun error(msg: String) = JSONObject().put("error", JSONObject().put("message", msg))

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) {
        val out = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    companion object {
        /** `AiStubServer [port] [model ...]`: serves on 127.0.0.1 until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = AiStubServer(args.drop(1).ifEmpty { listOf("stub-echo") })
                .start(args.firstOrNull()?.toInt() ?: 0)
            println("AI stand-in on ${s.chatUrl}")
        }
    }
}
