/*
 * Collects usage events, outcomes, failures, crashes and counters in memory, turns them into JSON
 * batches, stores each batch as a file and uploads the files gzip-compressed. init must run first.
 * Before it, every entry point does nothing, and report answers false. Callers and the crash
 * handler append under one lock. build drains the events and counters into a batch. writePending
 * and sendAll run on a single-thread executor, so writes, evictions and uploads never overlap. A
 * main-looper tick flushes every minute, starting 15 s after init.
 */
package com.brararix.solvboard

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Error & feedback.
 *
 * Use pings, result outcomes, typed failures, crashes and counters are batched into event JSON,
 * queued locally as files and uploaded to the /feedback endpoint.
 *
 * Counts are aggregated on-device and sent as a single event per key.
 *
 * Each batch carries a random install id, the app version and the device details.
 * With the toggle in Settings OFF, nothing new is queued (except crashes).
 *
 * Crash safety: on a crash the batch is written to a JSON file synchronously before the
 * previous handler runs.
 */
object Telemetry {
    private const val AppHeader = "solvboard-feedback-1"
    private const val Endpoint = "https://telemetry.example/feedback/"
    private const val MaxQueueBytes = 12L * 1024 * 1024

    /**
     * Non-null marks init as done and guards every entry point.
     */
    private var app: Context? = null
    private lateinit var prefs: Prefs
    private var version = "0"
    private val lock = Any()
    private val events = ArrayList<JSONObject>()
    private val counters = HashMap<String, Int>()
    /**
     * One thread means flush and report never upload or delete the same file at the same time.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        // Reposts itself, so flushing repeats every 60 s for the life of the process.
        override fun run() { flush(); main.postDelayed(this, 60_000) }
    }

    fun init(c: Context) {
        // Repeated calls are ignored, so the crash handler is chained only once.
        if (app != null) return
        app = c.applicationContext
        prefs = Prefs(c)
        version = try { c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: "0" } catch (e: Exception) { "0" }
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, ex ->
            try {
                val sw = StringWriter(); ex.printStackTrace(PrintWriter(sw))
                // force bypasses the Settings toggle so the crash trace is queued even when
                // telemetry is off.
                add("crash", "app", "thread=${t.name}\n$sw", force = true)
                // Written on the crashing thread rather than the executor, because queued executor
                // work would not run before the process ends.
                build(null)?.let { writePending(it) } // synchronous: the process dies right after
            } catch (_: Throwable) {}
            // Runs even if saving failed, because the catch above swallows everything, so the
            // previous handler's behaviour is kept.
            prev?.uncaughtException(t, ex)
        }
        main.postDelayed(tick, 15_000)
    }

    /**
     * Checks app before prefs, so the lateinit prefs is never read before init.
     */
    private val enabled get() = app != null && prefs.telemetry

    fun use(name: String, detail: String = "") = add("use", name, detail)
    fun ok(name: String, detail: String = "") = add("ok", name, detail)
    fun fail(name: String, detail: String = "") = add("fail", name, detail)
    fun info(name: String, detail: String = "") = add("info", name, detail)
    fun fail(name: String, e: Throwable) {
        // Prefers the first frame from the app's own package; with an empty stack the template
        // prints "null".
        val origin = e.stackTrace.firstOrNull { it.className.startsWith("com.brararix") }
            ?: e.stackTrace.firstOrNull()
        add("fail", name, "${e.javaClass.simpleName}: ${e.message ?: ""} @ $origin")
    }
    /** Aggregated counter: no event per call. Each batch turns it into a single event per key. */
    fun count(name: String) { if (enabled) synchronized(lock) { counters[name] = (counters[name] ?: 0) + 1 } }

    /**
     * For example "Open Menu!" becomes "open_menu_", and a blank name becomes "x".
     */
    private fun clean(n: String): String =
        n.lowercase().replace(Regex("[^a-z0-9._-]"), "_").take(60).ifEmpty { "x" }

    private fun add(kind: String, name: String, detail: String, force: Boolean = false) {
        if (!force && !enabled) return // the crash path always queues to have the diagnostic file
        synchronized(lock) {
            // Once 500 events are pending, further ones are dropped until build drains the list;
            // counters are not limited this way.
            if (events.size >= 500) return // bounded
            events.add(JSONObject()
                .put("t", System.currentTimeMillis())
                .put("k", kind)
                .put("n", clean(name))
                .put("d", detail.take(if (kind == "crash") 8000 else 600)))
        }
    }

    /**
     * Builds a batch from the pending events, or null if there's nothing to save.
     */
    private fun build(report: JSONObject?): JSONObject? {
        val batch: List<JSONObject>; val cnt: Map<String, Int>
        synchronized(lock) {
            // Copying and clearing under the lock lets JSON building run unlocked; events added
            // meanwhile go into the next batch.
            batch = ArrayList(events); events.clear()
            cnt = HashMap(counters); counters.clear()
        }
        val now = System.currentTimeMillis()
        val arr = JSONArray()
        for (e in batch) arr.put(e)
        for ((name, n) in cnt)
            // count("tap") called three times becomes one event with n "tap" and d "3", stamped
            // with the build time.
            arr.put(JSONObject().put("t", now).put("k", "count").put("n", clean(name)).put("d", n.toString()))
        // A report alone still yields a batch even with no events.
        if (arr.length() == 0 && report == null) return null
        val device = JSONObject()
        runCatching { for ((k, v) in this.device()) device.put(k, v.take(120)) } // a failing probe leaves the details incomplete
        val obj = JSONObject()
            .put("install", prefs.installId)
            .put("app", version.filter { it.isDigit() || it == '.' }.ifEmpty { "0" })
            .put("platform", "android")
            .put("device", device)
            .put("events", arr)
        if (report != null) obj.put("report", report)
        return obj
    }

    /** Device details added to every batch */
    var device: () -> Map<String, String> = { emptyMap() }

    /**
     * Null before init, which makes writePending and sendAll no-ops.
     */
    private fun dir(): File? = app?.let { File(it.filesDir, "telemetry").apply { mkdirs() } }

    /** Pending event file; evicts the oldest files to keep the whole queue bounded */
    private fun writePending(batch: JSONObject): File? {
        val d = dir() ?: return null
        // The millisecond prefix makes name order follow write order; the random suffix separates
        // files written in the same millisecond.
        val f = File(d, "${System.currentTimeMillis()}-${(Math.random() * 1_000_000).toInt()}.json")
        f.writeText(batch.toString())
        val pending = d.listFiles()?.sortedBy { it.name } ?: return f
        var total = pending.sumOf { it.length() }
        // With 13 MiB queued, the oldest files are deleted until at most 12 MiB remain; the new
        // file is last in the loop, so it is removed only if it alone exceeds the limit.
        for (old in pending) { // oldest pending first
            if (total <= MaxQueueBytes) break
            total -= old.length()
            old.delete()
        }
        return f
    }

    /** Queue pending events and try to ship. Called periodically. */
    fun flush() {
        if (app == null) return
        // When disabled, no new batch is built, but files already queued, such as crash files, are
        // still sent.
        val batch = if (enabled) build(null) else null
        io.execute { runCatching { batch?.let { writePending(it) }; sendAll() } }
    }

    /** User report (can bundle a screenshot) */
    fun report(categories: List<String>, text: String, jpeg: ByteArray?, screen: String, done: (Boolean) -> Unit) {
        if (app == null) { done(false); return }
        val r = JSONObject().put("categories", JSONArray(categories)).put("text", text.take(2000)).put("screen", screen)
        if (jpeg != null) r.put("image", Base64.getEncoder().encodeToString(jpeg))
        // build drains the pending events and counters into this batch as well; it cannot return
        // null because a report is always passed.
        val batch = build(r) ?: return
        io.execute {
            val queued = runCatching {
                val f = writePending(batch)
                sendAll()
                // The file is gone only if sendAll deleted it after a 2xx or a non-429 4xx answer,
                // or if it was evicted.
                f != null && !f.exists()
            }.getOrDefault(false)
            // Delivered on the main thread.
            main.post { done(queued) } // true once the report's file has left the queue
        }
    }

    /** Uploads pending files oldest first and deletes each one the server answered for good;
     * stops at the first one that should be retried. */
    private fun sendAll() {
        val d = dir() ?: return
        for (f in d.listFiles()?.sortedBy { it.name } ?: return) {
            // Any exception maps to -1, which falls into the retry branch and stops the loop.
            val code = try { post(f.readBytes()) } catch (e: Exception) { -1 }
            when {
                code in 200..299 -> f.delete()
                // A 4xx client error will never succeed on retry, but storing it
                // just builds up over the time.
                code in 400..499 && code != 429 -> f.delete()
                else -> return // network error, 429 or 5xx: try again later.
            }
        }
    }

    private fun post(json: ByteArray): Int {
        // use closes the gzip stream, which writes its trailer before the bytes are taken.
        val compressed = ByteArrayOutputStream().also { bo -> GZIPOutputStream(bo).use { it.write(json) } }.toByteArray()
        val c = URL(Endpoint).openConnection() as HttpURLConnection
        // A 3xx answer is not followed, so sendAll treats it like a 5xx and stops.
        c.instanceFollowRedirects = false
        c.connectTimeout = 15_000; c.readTimeout = 30_000
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Content-Encoding", "gzip")
        c.setRequestProperty("X-SolvBoard-App", AppHeader)
        // The compressed length is known in advance, so the body is streamed without chunking.
        c.setFixedLengthStreamingMode(compressed.size)
        try { c.outputStream.use { it.write(compressed) }; return c.responseCode } finally { c.disconnect() }
    }
}
