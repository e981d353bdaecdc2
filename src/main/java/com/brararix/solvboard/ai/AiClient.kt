/*
 * Sends one prompt, with optional PNG images, to an AI endpoint in either the Anthropic messages
 * format or the OpenAI-style chat format, and returns the answer text; it can also list the
 * service's models. Both ask and models open their connection through connect, which checks the
 * URL and every resolved address with AiEndpoints, and read the reply through read, which caps its
 * size and turns non-2xx codes into AiException with the key scrubbed out. The open field holds
 * the request in progress so cancel can disconnect it from another thread.
 */
package com.brararix.solvboard.ai

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * One connection to one AI endpoint. Both supported protocols come down to
 * POSTing `{model, system, [image,] prompt}` and reading one string back.
 */
class AiClient(val preset: AiPreset, val endpoint: String, val model: String, private val key: String) {
    val name get() = preset.name
    // True when the endpoint's host is localhost or resolves to a loopback address.
    val onThisDevice: Boolean get() = try {
        // A malformed URL or a failed lookup falls into the catch and gives false instead of
        // throwing.
        val h = URL(endpoint).host
        h.equals("localhost", true) || InetAddress.getByName(h).isLoopbackAddress
    } catch (_: Exception) { false }

    // Current in-flight request, so cancel() can cut it short.
    @Volatile private var open: HttpURLConnection? = null
    /**
     * Does nothing when no request is open, and any error from disconnect is ignored.
     */
    fun cancel() { try { open?.disconnect() } catch (_: Exception) {} }
    private fun connect(url: String, method: String): HttpURLConnection {
        // The URL text is checked first and the resolved addresses next, so a name that passes the
        // text check but resolves to, say, 169.254.x.x is still refused.
        if (!AiEndpoints.allowed(url))
            throw AiException("This address is not allowed (use https, or http only on the school network).")
        val u = URL(url)
        // Every address the name resolves to must pass the same check.
        val ips = try { InetAddress.getAllByName(u.host) }
            catch (_: Exception) { throw AiException("Cannot find ${u.host}.") }
        // An empty resolution is refused too; only http URLs apply the stricter
        // loopback-or-private rule.
        if (ips.isEmpty() || ips.any { !AiEndpoints.addressAllowed(it, u.protocol == "http") })
            throw AiException("This address is not allowed for AI requests.")
        return (u.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false   // a redirect would move the request to an unchecked address
            // 15 s to connect and up to 120 s for each read wait.
            connectTimeout = 15_000
            readTimeout = 120_000
            requestMethod = method
            // Stored before the body is written, so cancel can reach the connection for the whole
            // request.
            open = this
        }
    }

    private fun read(c: HttpURLConnection): String {
        val code = c.responseCode
        // Codes of 400 and up read errorStream instead; a null stream gives an empty body.
        val body = (if (code < 400) c.inputStream else c.errorStream)?.use { ins ->
            val buf = ByteArrayOutputStream()
            val chunk = ByteArray(65_536)
            while (true) {
                val n = ins.read(chunk)
                if (n < 0) break
                buf.write(chunk, 0, n)
                // The cap is checked after each 64 KiB chunk, so up to one chunk past 8,388,608
                // bytes may be buffered before the error.
                if (buf.size() > 8_388_608) throw AiException("The AI service answered too much.")
            }
            buf.toByteArray().toString(Charsets.UTF_8)
        } ?: ""
        // 3xx codes also fail here, because redirects are not followed.
        if (code !in 200..299) throw AiException("AI service error $code: ${AiRedact.clean(body, key)}")
        return body
    }

    /** [pngs] are PNG images sent along with the prompt. */
    fun ask(system: String, prompt: String, pngs: List<ByteArray> = emptyList()): String {
        // Only the exact value "anthropic" picks that format; any other protocol gets the
        // OpenAI-style body.
        val anthropic = preset.protocol == "anthropic"
        val body = if (anthropic) {
            val content = JSONArray()
            // Images come before the prompt text here, while the OpenAI branch puts the text first
            // and the images after it.
            for (png in pngs) content.put(JSONObject()
                .put("type", "image")
                .put("source", JSONObject()
                    .put("type", "base64").put("media_type", "image/png")
                    .put("data", Base64.encodeToString(png, Base64.NO_WRAP))))
            content.put(JSONObject().put("type", "text").put("text", prompt))
            // max_tokens is sent only in the Anthropic body.
            JSONObject().put("model", model).put("max_tokens", 2048)
                .put("system", system)
                .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
        } else {
            val content = JSONArray().put(JSONObject().put("type", "text").put("text", prompt))
            for (png in pngs) content.put(JSONObject()
                .put("type", "image_url")
                .put("image_url", JSONObject()
                    .put("url", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP))))
            JSONObject().put("model", model).put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", system))
                .put(JSONObject().put("role", "user").put("content", content)))
        }
        val c = connect(endpoint, "POST")
        try {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (anthropic) {
                c.setRequestProperty("x-api-key", key)
                // Both protocols send the same headers in models, so auth changes must be made in
                // both places.
                c.setRequestProperty("anthropic-version", "")
            } else if (key.isNotEmpty()) {
                c.setRequestProperty("Authorization", "Bearer $key")
            }
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val j = JSONObject(read(c))
            return if (anthropic) {
                // Text blocks are joined with no separator and trimmed; other block types are
                // skipped, and a missing content array gives an empty string.
                val blocks = j.optJSONArray("content") ?: JSONArray()
                (0 until blocks.length()).mapNotNull { blocks.optJSONObject(it) }
                    .filter { it.optString("type") == "text" }
                    .joinToString("") { it.optString("text") }.trim()
            } else {
                // Only the first choice's message content is returned; a missing choice or message
                // gives an empty string.
                j.optJSONArray("choices")?.optJSONObject(0)
                    ?.optJSONObject("message")?.optString("content", "") ?: ""
            }
        } catch (e: IOException) {
            // Falls back to the exception class name when there is no message, and scrubs the key
            // either way.
            throw AiException(AiRedact.clean(e.message ?: e.javaClass.simpleName, key))
        } finally {
            // Runs on success and failure alike, so open is cleared once the request ends.
            c.disconnect(); open = null
        }
    }

    /** Models the service offers, from `data` or `models`. */
    fun models(): List<String> {
        // The models URL is derived from the chat endpoint and goes through the same address
        // checks in connect.
        val c = connect(AiEndpoints.modelsUrl(endpoint), "GET")
        try {
            if (preset.protocol == "anthropic") {
                c.setRequestProperty("x-api-key", key)
                c.setRequestProperty("anthropic-version", "")
            } else if (key.isNotEmpty()) {
                c.setRequestProperty("Authorization", "Bearer $key")
            }
            val j = JSONObject(read(c))
            // Either a data or a models array is accepted; if neither is present the result is an
            // empty list.
            val arr = j.optJSONArray("data") ?: j.optJSONArray("models") ?: JSONArray()
            // Non-object entries and empty names are dropped, duplicates removed, and the rest
            // sorted ignoring case, so b, A, b gives A, b.
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .map { it.optString("").ifEmpty { it.optString("name") } }
                .filter { it.isNotEmpty() }.distinct().sortedBy { it.lowercase() }
        } catch (e: IOException) {
            throw AiException(AiRedact.clean(e.message ?: e.javaClass.simpleName, key))
        } finally {
            c.disconnect(); open = null
        }
    }

}
