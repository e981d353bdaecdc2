package com.brararix.solvboard.server

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

// Local HTTP server for the panel. Pages are shared by a short random code and expire after keepDays.
//   GET  /                     -> redirect to the newest live attendance or vote, else the latest share
//   GET  /share/<code>         -> HTML page
//   GET  /share/<code>/p/N     -> N-th page as PNG
//   GET  /share/<code>/pdf     -> the original PDF
//   GET  /share/<code>/images.zip
//   GET  /api/share/<code>     -> title, page count, expiry
//   GET  /vote/<id>            -> voting page
//   GET  /vote/<id>/board.png
//   GET  /api/vote/<id>        -> question, options, multiple, ended, mine, names, board
//   GET  /api/vote/<id>/result
//   GET  /api/vote/<id>/events (SSE) -> vote counts as people cast them
//   POST /api/vote/<id>/cast   { "choices": [0, 2], "name": "..." }
//   GET  /attend/<id>, GET /api/attend/<id>, POST /api/attend/<id>/check { "name": "...", "code": "..." }
//   GET  /api/ping
class ClassServer(private val dir: File, private val keepDays: Int = 7) {
    @Volatile private var socket: ServerSocket? = null
    private val shares = ConcurrentHashMap<String, Share>()

    // Page path -> distinct visitor IPs.
    private val seen = ConcurrentHashMap<String, MutableSet<String>>()
    fun visitors(path: String): Int = seen[path]?.size ?: 0

    // Only letters, digits, '-' and '_' can match, which blocks traversal and HTML injection.
    private val codeRx = Regex("[0-9A-Za-z_-]{8,256}")
    private val idRx = Regex("[0-9A-Za-z_-]{6,256}")
    private val votes = ConcurrentHashMap<String, Vote>()
    private val attendances = ConcurrentHashMap<String, Attendance>()

    private val random = SecureRandom()
    private val pool = Executors.newCachedThreadPool { Thread(it, "class-server").apply { isDaemon = true } }

    // Concurrent connection ceiling: each connection holds a thread up to the 30 s read timeout.
    private val slots = Semaphore(200)

    // Open sockets, so that stop() can hang up on everyone.
    private val open = ConcurrentHashMap.newKeySet<Socket>()

    /** Bound port, or 0 when not started. */
    val port: Int get() = socket?.localPort ?: 0
    val running: Boolean get() = socket?.isClosed == false

    /** firstPort: if taken, the next ports up to firstPort+19 are tried, otherwise any free port. */
    @Synchronized
    fun start(firstPort: Int = 5080): Int {
        socket?.let { if (!it.isClosed) return it.localPort }
        load()

        var bound: ServerSocket? = null
        var p = firstPort
        while (p < firstPort + 20) {
            try {
                bound = ServerSocket(p, 100, InetAddress.getByName("0.0.0.0"))
                bound.reuseAddress = true
                break
            } catch (_: Exception) {
                bound = null
                p++
            }
        }
        val s = bound ?: ServerSocket(0, 100)
        socket = s
        pool.execute { while (!s.isClosed) {
            val c = try { s.accept() } catch (_: Exception) { break }
            if (!slots.tryAcquire()) { try { c.close() } catch (_: Exception) {} ; continue }
            pool.execute { try { serve(c) } finally { slots.release() } }
        } }
        return s.localPort
    }

    @Synchronized
    fun stop() {
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        open.toList().forEach { try { it.close() } catch (_: Exception) {} }
        votes.values.forEach { synchronized(it) { (it as Object).notifyAll() } } // so the SSE loops drop out
    }

    // --- Shares ---------------------------------------------------------------------------

    /** pngs: page images (PNG) -> screen. pdf: the original file -> "Download PDF". */
    fun addShare(title: String, pngs: List<ByteArray>, pdf: ByteArray?): String {
        require(pngs.isNotEmpty()) { "no pages" }
        cleanup()
        var code: String
        do { code = newCode(8) } while (shares.containsKey(code))
        val d = File(dir, "shares/$code").apply { mkdirs() }
        pngs.forEachIndexed { i, b -> File(d, "${i + 1}.png").writeBytes(b) }
        pdf?.let { File(d, "notes.pdf").writeBytes(it) }
        val now = System.currentTimeMillis() / 1000
        val s = Share(code, title.take(120), now, now + keepDays * 86400L, pngs.size)
        File(d, "share.txt").writeText("${s.created}\n${s.expires}\n${s.pages}\n${s.title}")
        shares[code] = s
        return code
    }

    // --- Voting ---------------------------------------------------------------------------

    fun startVote(question: String, options: List<String>, multiple: Boolean, names: Boolean = false): Vote {
        val q = question.trim().take(300)
        val opts = options.map { it.trim().take(120) }.filter { it.isNotEmpty() }.take(12)
        require(q.isNotEmpty() && opts.size >= 2) { "question and two options" }
        var id: String
        do { id = newCode(6) } while (votes.containsKey(id))
        val v = Vote(id, q, opts, multiple, System.currentTimeMillis() / 1000, names)
        votes[id] = v
        return v
    }

    fun vote(id: String): Vote? = votes[id]

    // --- Attendance -----------------------------------------------------------------------

    fun startAttendance(title: String, fixedCode: String = "", step: Long = Attend.STEP): Attendance {
        var id: String
        do { id = newCode(6) } while (attendances.containsKey(id) || votes.containsKey(id))
        val a = Attendance(id, title.trim().take(120), System.currentTimeMillis() / 1000, fixedCode.filter { it.isDigit() }.take(8), ByteArray(32).also { random.nextBytes(it) }, step.coerceIn(5, 300))
        attendances[id] = a
        return a
    }

    fun attendance(id: String): Attendance? = attendances[id]
    fun endAttendance(id: String) { attendances[id]?.ended = true }

    /** Check-in result: "" checked in, "out" checked out, otherwise an error code. */
    fun check(id: String, device: String, ip: String, name: String, code: String,
              now: Long = System.currentTimeMillis() / 1000): String {
        val a = attendances[id] ?: return "ended"
        if (a.ended) return "ended"
        if (!a.codeOk(code, now)) return "code"
        synchronized(a) {
            val who = a.who(device, ip)
            if (who == null) {
                if (Attend.counts(ip) && a.ips.containsKey(ip)) return ""
                val nm = cleanName(name) ?: return "name"
                a.people[device] = Attendee(device, nm, ip, now, false)
                if (Attend.counts(ip)) a.ips[ip] = device
                return ""
            }
            if (who.removed) return "removed"
            if (who.outAt != 0L) return "done"
            if (now - who.inAt < Attend.MIN_STAY) return "wait"
            who.outAt = now
            return "out"
        }
    }

    fun endVote(id: String) { votes[id]?.let { v -> synchronized(v) { v.ended = true; (v as Object).notifyAll() } } }

    /** One vote per device (and per IP where the IP counts); the name given is stored with the ballot. */
    fun cast(id: String, device: String, choices: IntArray, name: String = "", ip: String = ""): Boolean {
        val v = votes[id] ?: return false
        val picked = choices.distinct().toIntArray()
        if (picked.isEmpty() || (!v.multiple && picked.size != 1)) return false
        if (picked.any { it !in v.options.indices }) return false
        val who = if (v.names) cleanName(name) ?: return false else ""
        synchronized(v) {                              // the ended check sits inside the lock:
            if (v.ended || v.ballotOf(device, ip) != null) return false  // otherwise we count a ballot after the count
            v.ballots[device] = Ballot(device, picked, who, ip, System.currentTimeMillis() / 1000)
            (v as Object).notifyAll()
        }
        return true
    }

    private fun load() {
        File(dir, "shares").listFiles()?.forEach { d ->
            try {
                val lines = File(d, "share.txt").readLines()
                shares[d.name] = Share(d.name, lines.drop(3).joinToString("\n"),
                    lines[0].toLong(), lines[1].toLong(), lines[2].toInt())
            } catch (_: Exception) { d.deleteRecursively() }
        }
        cleanup()
    }

    /** Removes expired shares and their files. Called before each share and on load. */
    fun cleanup() {
        val now = System.currentTimeMillis() / 1000
        for (s in shares.values.toList()) {
            if (s.expires in 1 until now) {
                shares.remove(s.code)
                File(dir, "shares/${s.code}").deleteRecursively()
            }
        }
    }

    fun hasShares(): Boolean {
        if (shares.isEmpty()) load()   // some may still exist on disk from an earlier run
        return shares.isNotEmpty()
    }

    private fun newCode(n: Int): String =
        String(CharArray(n) { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] })

    // --- HTTP -----------------------------------------------------------------------------

    // Keep-alive: up to 100 requests per connection; idle sockets time out after 30 s, so they
    // cannot occupy one of the 200 worker slots for long.
    private fun serve(c: Socket) {
        c.soTimeout = 30000
        c.tcpNoDelay = true
        open.add(c)
        try { c.use { sk ->
            val inp = BufferedInputStream(sk.getInputStream())
            val out = BufferedOutputStream(sk.getOutputStream(), 32768)
            val ip = sk.inetAddress?.hostAddress ?: "?"
            repeat(100) {
                val r = read(inp, ip) ?: return
                val keepOpen = handle(r, out)
                out.flush()
                if (!keepOpen || !r.keepAlive) return
            }
        } } catch (_: Exception) {} finally { open.remove(c) }
    }

    class Request(val method: String, val path: String,
                  val headers: Map<String, String>, val body: ByteArray,
                  val ip: String, val version: String = "HTTP/1.1") {
        val keepAlive: Boolean
            get() = if (version == "HTTP/1.1") headers["connection"].equals("close", true).not()
            else headers["connection"].equals("keep-alive", true)
        fun cookie(name: String): String? {
            val h = headers["cookie"] ?: return null
            return h.split(';').map { it.trim() }.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
        }
    }

    private fun line(inp: InputStream): String? {
        val sb = ByteArrayOutputStream()
        while (true) {
            val b = inp.read()
            if (b < 0) return if (sb.size() == 0) null else sb.toString("UTF-8")
            if (b == '\n'.code) return sb.toString("UTF-8").trimEnd('\r')
            sb.write(b)
            if (sb.size() > 8192) return null
        }
    }

    private fun read(inp: InputStream, ip: String): Request? {
        val first = line(inp) ?: return null
        val p = first.split(' ')
        if (p.size < 2) return null
        val headers = HashMap<String, String>()
        while (true) {
            val l = line(inp) ?: return null
            if (l.isEmpty()) break
            val c = l.indexOf(':')
            if (c > 0 && headers.size < 100) headers[l.substring(0, c).trim().lowercase()] = l.substring(c + 1).trim()
        }
        val len = headers["content-length"]?.toIntOrNull() ?: 0
        if (len !in 0..65536) return null   // 64KB is enough for a vote ballot
        val body = ByteArray(len)
        var got = 0
        while (got < len) {
            val n = inp.read(body, got, len - got)
            if (n < 0) return null
            got += n
        }
        return Request(p[0].uppercase(), p[1].substringBefore('?'), headers, body, ip,
            (p.getOrElse(2) { "HTTP/1.0" }).uppercase())
    }

    /** Answers one request; false means the connection should be closed. */
    fun handle(r: Request, out: OutputStream): Boolean {
        val p = r.path.trim('/').split('/')

        // Distinct visitor IPs per page; devices behind one NAT count once.
        if (r.method == "GET" && p.size == 2 && p[0] in setOf("share", "vote", "attend"))
            seen.getOrPut("/${p[0]}/${p[1]}") { ConcurrentHashMap.newKeySet() }.add(r.ip)

        return when {
            r.method == "GET" && r.path == "/" -> {
                // The newest live attendance or vote wins, otherwise the latest share.
                val liveVote = votes.values.filter { !it.ended }.maxByOrNull { it.created }
                val liveAttend = attendances.values.filter { !it.ended }.maxByOrNull { it.created }
                val lastShare = shares.values.maxByOrNull { it.created }
                when {
                    liveAttend != null && (liveVote == null || liveAttend.created > liveVote.created) ->
                        redirect(out, "/attend/${liveAttend.id}")
                    liveVote != null -> redirect(out, "/vote/${liveVote.id}")
                    lastShare != null -> redirect(out, "/share/${lastShare.code}")
                    else -> send(out, 200, "text/html; charset=utf-8",
                        "<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width'>".toByteArray() +
                        "<p style='font:20px system-ui;padding:20px'>SolvBoard</p>".toByteArray())
                }
            }
            r.method == "GET" && p == listOf("api", "ping") ->
                json(out, 200, """{"ok":true,"name":"SolvBoard Panel","version":"1.0.0"}""")

            r.method == "GET" && p.size == 3 && p[0] == "api" && p[1] == "share" -> {
                val s = share(p[2])
                if (s != null) json(out, 200, """{"title":${jsonString(s.title)},"pages":${s.pages},"expires":${s.expires}}""")
                else notFound(out)
            }
            r.method == "GET" && p.size == 2 && p[0] == "share" ->
                if (codeRx.matches(p[1])) send(out, 200, "text/html; charset=utf-8", WebPages.share(p[1]).toByteArray())
                else notFound(out)
            r.method == "GET" && p.size == 4 && p[0] == "share" && p[2] == "p" ->
                share(p[1])?.let { s ->
                    val n = p[3].removeSuffix(".png").toIntOrNull() ?: 0
                    if (n in 1..s.pages) file(out, File(dir, "shares/${s.code}/$n.png"), "image/png", null) else notFound(out)
                } ?: notFound(out)
            r.method == "GET" && p.size == 3 && p[0] == "share" && p[2] == "pdf" ->
                share(p[1])?.let { s -> file(out, File(dir, "shares/${s.code}/notes.pdf"), "application/pdf", "${safe(s.title)}.pdf") } ?: notFound(out)
            r.method == "GET" && p.size == 3 && p[0] == "share" && p[2] == "images.zip" ->
                share(p[1])?.let { s -> zip(out, s); false } ?: notFound(out)

            r.method == "GET" && p.size == 2 && p[0] == "vote" ->
                if (idRx.matches(p[1])) send(out, 200, "text/html; charset=utf-8", WebPages.vote(p[1]).toByteArray())
                else notFound(out)
            r.method == "GET" && p.size == 3 && p[0] == "api" && p[1] == "vote" -> {
                val v = votes[p[2]] ?: return notFound(out)
                val (dev, fresh) = device(r)
                val mine = v.ballotOf(dev, r.ip) != null
                json(out, 200, """{"question":${jsonString(v.question)},"options":[${v.options.joinToString(",") { jsonString(it) }}],"multiple":${v.multiple},"ended":${v.ended},"mine":$mine,"names":${v.names},"board":${v.board != null}}""", fresh)
            }
            r.method == "POST" && p.size == 4 && p[0] == "api" && p[1] == "vote" && p[3] == "cast" -> {
                if (!rateOk(r.ip)) return send(out, 429, "text/plain", "slow down".toByteArray())
                val v = votes[p[2]] ?: return notFound(out)
                if (v.ended) return send(out, 410, "text/plain", "ended".toByteArray())
                val (dev, fresh) = device(r)
                val j = try { JSONObject(String(r.body, Charsets.UTF_8)) } catch (_: Exception) { null }
                val ch = j?.optJSONArray("choices")?.let { a -> IntArray(a.length()) { a.optInt(it, -1) } } ?: intArrayOf()
                val nm = j?.optString("name", "") ?: ""
                // A device that already voted is refused, whatever it picked now.
                val already = synchronized(v) { v.ballots.containsKey(dev) }
                if (already) return send(out, 409, "text/plain", "already".toByteArray(), fresh)

                // Another device from an IP that already voted: the attempt is recorded and refused.
                val twice = v.ballotOf(dev, r.ip)
                if (twice != null) {
                    synchronized(v) { v.attempts.add(Attempt(cleanName(nm) ?: "", r.ip, System.currentTimeMillis() / 1000)); (v as Object).notifyAll() }
                    return send(out, 409, "text/plain", "ip".toByteArray(), fresh)
                }

                if (v.names && cleanName(nm) == null) return send(out, 400, "text/plain", "name".toByteArray(), fresh)
                if (cast(v.id, dev, ch, nm, r.ip)) send(out, 200, "text/plain", "".toByteArray(), fresh)
                else send(out, 400, "text/plain", "choices".toByteArray(), fresh)
            }

            r.method == "GET" && p.size == 2 && p[0] == "attend" ->
                if (idRx.matches(p[1])) send(out, 200, "text/html; charset=utf-8", WebPages.attend(p[1]).toByteArray())
                else notFound(out)
            r.method == "GET" && p.size == 3 && p[0] == "api" && p[1] == "attend" -> {
                val a = attendances[p[2]] ?: return notFound(out)
                val (dev, fresh) = device(r)
                json(out, 200, attState(a, a.who(dev, r.ip)), fresh)
            }
            r.method == "POST" && p.size == 4 && p[0] == "api" && p[1] == "attend" && p[3] == "check" -> {
                if (!rateOk(r.ip)) return send(out, 429, "text/plain", "slow down".toByteArray())
                val a = attendances[p[2]] ?: return notFound(out)
                val (dev, fresh) = device(r)
                val j = try { JSONObject(String(r.body, Charsets.UTF_8)) } catch (_: Exception) { null }
                val err = check(a.id, dev, r.ip, j?.optString("name", "") ?: "", j?.optString("code", "") ?: "")
                if (err == "" || err == "out") json(out, 200, attState(a, a.who(dev, r.ip)), fresh)
                else send(out, when (err) { "ended" -> 410; "name", "code" -> 400; else -> 409 },
                    "text/plain", err.toByteArray(), fresh)
            }

            r.method == "GET" && p.size == 3 && p[0] == "vote" && p[2] == "board.png" ->
                votes[p[1]]?.board?.let { send(out, 200, "image/png", it) } ?: notFound(out)
            r.method == "GET" && p.size == 4 && p[0] == "api" && p[1] == "vote" && p[3] == "result" ->
                votes[p[2]]?.let { json(out, 200, result(it)) } ?: notFound(out)
            r.method == "GET" && p.size == 4 && p[0] == "api" && p[1] == "vote" && p[3] == "events" -> {
                votes[p[2]]?.let { events(out, it) } ?: notFound(out)
                false
            }
            else -> notFound(out)
        }
    }

    private fun attState(a: Attendance, me: Attendee?): String {
        val state = when {
            me == null -> "none"
            me.removed -> "removed"
            me.outAt != 0L -> "out"
            else -> ""
        }
        return "{\"title\":${jsonString(a.title)},\"ended\":${a.ended},\"rotating\":${a.rotating}," +
            "\"state\":\"$state\"," +
            "\"name\":${jsonString(me?.name ?: "")}" +
            ",\"in\":${me?.inAt ?: 0},\"out\":${me?.outAt ?: 0}}"
    }

    fun result(v: Vote): String {
        val c = v.counts()
        return "{\"question\":${jsonString(v.question)},\"options\":[${v.options.joinToString(",") { jsonString(it) }}],\"counts\":[${c.joinToString(",")}],\"voters\":${v.voters()},\"ended\":${v.ended},\"multiple\":${v.multiple}}"
    }

    // Server-sent events: the result is pushed whenever the vote's version changes, with a
    // keep-alive comment in between; the stream ends after the result of an ended vote.
    private fun events(out: OutputStream, v: Vote) {
        out.write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n".toByteArray())
        var last = -1
        while (running && votes[v.id] === v) {
            val ver = v.version()
            if (ver != last) {
                out.write("data: ${result(v)}\n\n".toByteArray()); out.flush()
                if (v.ended) return   // the last result was written
                last = ver
            } else {
                out.write(": .\n\n".toByteArray()); out.flush()    // the pulse breaks dead connections
            }
            // Wait until the version changes or 15 s pass.
            synchronized(v) { if (v.version() == last) (v as Object).wait(15_000) }
        }
    }

    private fun share(code: String): Share? {
        if (!codeRx.matches(code)) return null
        val s = shares[code] ?: return null
        if (s.expires > 0L && s.expires < System.currentTimeMillis() / 1000) return null
        return s
    }

    /** Device id from the cookie, or a new id together with the Set-Cookie value to send. */
    private fun device(r: Request): Pair<String, String?> {
        val cur = r.cookie("pid")
        if (cur != null && cur.length in 16..64 && cur.all { it.isLetterOrDigit() }) return cur to null
        val b = ByteArray(16).also { random.nextBytes(it) }
        val id = "%032x".format(BigInteger(1, b))
        return id to "pid=$id; Max-Age=31536000; Path=/; HttpOnly; SameSite=Lax"
    }

    // Requests per IP per minute on the POST endpoints.
    private val rate = ConcurrentHashMap<String, LongArray>()
    private fun rateOk(ip: String): Boolean {
        val now = System.currentTimeMillis()
        val s = rate.getOrPut(ip) { longArrayOf(0, now) }
        synchronized(s) {
            if (now - s[1] > 60_000) { s[0] = 0; s[1] = now }
            return (++s[0]) <= 60
        }
    }

    private fun head(out: OutputStream, code: Int, type: String, len: Long?, extra: String = "") {
        val phrase = when (code) { 200 -> "OK"; 302 -> "Found"; 400 -> "Bad Request"; 404 -> "Not Found"; 409 -> "Conflict"; 410 -> "Gone"; 429 -> "Too Many Requests"; else -> "Error" }
        val sb = StringBuilder("HTTP/1.1 $code $phrase\r\nContent-Type: $type\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n")
        if (len != null) sb.append("Content-Length: $len\r\n") else sb.append("Connection: close\r\n")
        sb.append(extra).append("\r\n")
        out.write(sb.toString().toByteArray())
    }
    private fun send(out: OutputStream, code: Int, type: String, body: ByteArray, cookie: String? = null): Boolean {
        // With a Content-Length the connection can stay open for the next request.
        head(out, code, type, body.size.toLong(), if (cookie != null) "Set-Cookie: $cookie\r\n" else ""); out.write(body); return true
    }
    private fun json(out: OutputStream, code: Int, s: String, cookie: String? = null) = send(out, code, "application/json; charset=utf-8", s.toByteArray(), cookie)
    private fun notFound(out: OutputStream) = send(out, 404, "text/plain", "not found".toByteArray())
    private fun redirect(out: OutputStream, to: String): Boolean { head(out, 302, "text/plain", 0, "Location: $to\r\n"); return true }

    private fun file(out: OutputStream, f: File, type: String, download: String?): Boolean {
        if (!f.isFile) return notFound(out)
        head(out, 200, type, f.length(), download?.let { "Content-Disposition: attachment; filename*=UTF-8''$it\r\n" } ?: "")
        f.inputStream().use { it.copyTo(out, 65536) }
        return true
    }

    // No compression: PNGs are already compressed. No Content-Length, so the connection closes afterwards.
    private fun zip(out: OutputStream, s: Share) {
        head(out, 200, "application/zip", null, "Content-Disposition: attachment; filename*=UTF-8''${safe(s.title)}.zip\r\n")
        val z = ZipOutputStream(out)
        z.setLevel(0)
        for (n in 1..s.pages) {
            val f = File(dir, "shares/${s.code}/$n.png")
            if (f.isFile) {
                z.putNextEntry(ZipEntry("page-%02d.png".format(n)))
                f.inputStream().use { it.copyTo(z) }
                z.closeEntry()
            }
        }
        z.finish()
        out.flush()
    }

    private fun safe(title: String): String = URLEncoder.encode(
        title.ifBlank { "Digital Panel" }.map { if (it in "\\/:*?\"<>|" || it.code < 32) '_' else it }.joinToString("")
        , "UTF-8").replace("+", "%20")

    class Share(val code: String, val title: String, val created: Long, val expires: Long, val pages: Int)

    /** 4-digit code: HMAC-SHA256(secret, period), first four bytes of the hash, mod 10000. */
    object Attend {
        const val STEP = 30L
        const val MIN_STAY = 60L
        fun code(secret: ByteArray, period: Long): String {
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
            val h = mac.doFinal(ByteBuffer.allocate(8).putLong(period).array())
            val v = ((h[0].toInt() and 0x7f) shl 24) or ((h[1].toInt() and 0xff) shl 16) or
                    ((h[2].toInt() and 0xff) shl 8) or (h[3].toInt() and 0xff)
            return "%04d".format(Locale.ROOT, v % 10000)
        }
        /** Whether an IP can tell devices apart: not empty, unknown or loopback. */
        fun counts(ip: String) = ip.isNotEmpty() && ip != "?" && ip != "::1" && !ip.startsWith("127.")
        const val GRACE = 8L                // seconds into a period during which the previous code
                                            // is still accepted
    }

    class Attendance(val id: String, val title: String, val created: Long, /** "" means a rotating code. */ val fixedCode: String,
                     /** Key for the rotating code. */ private val secret: ByteArray,
                     /** Seconds per rotating code. */ val step: Long = Attend.STEP) {
        val rotating get() = fixedCode.isEmpty()
        @Volatile var ended = false
        val people = LinkedHashMap<String, Attendee>()
        val ips = HashMap<String, String>()    // ip -> first device checked in from it

        fun code(now: Long = System.currentTimeMillis() / 1000) = if (rotating) Attend.code(secret, now / step) else fixedCode

        fun secondsLeft(now: Long = System.currentTimeMillis() / 1000) = (step - (now % step)).toInt()

        fun codeOk(c: String, now: Long = System.currentTimeMillis() / 1000): Boolean {
            val t = c.filter { it.isDigit() }
            if (!rotating) return t == fixedCode
            if (t == Attend.code(secret, now / step)) return true
            // Early in a period the previous code is still accepted, for slow typing or clock lag.
            return now % step < Attend.GRACE.coerceAtMost(step / 2) && t == Attend.code(secret, now / step - 1)
        }

        fun list() = synchronized(this) { people.values.filter { !it.removed } }
        fun present() = synchronized(this) { people.values.count { !it.removed && it.outAt == 0L } }
        fun left() = synchronized(this) { people.values.count { !it.removed && it.outAt != 0L } }

        /** Changes whenever someone is added, removed or checks out, or the attendance ends. */
        fun version() = synchronized(this) {
            people.size * 8 + people.values.count { it.removed } * 4 + people.values.count { it.outAt != 0L } * 2 + if (ended) 1 else 0
        }

        /** Adds names by hand (manual rows); returns how many were valid. */
        fun add(names: List<String>): Int = synchronized(this) {
            val now = System.currentTimeMillis() / 1000
            var n = 0
            for (raw in names) {
                val name = cleanName(raw) ?: continue
                val id = "m${people.size + 1}"
                people[id] = Attendee(id, name, "", now, true)
                n++
            }
            n
        }

        /** The row stays, marked removed, so the same device cannot check in again. */
        fun remove(key: String) { synchronized(this) { people[key]?.let { it.removed = true } } }
        fun checkOut(key: String) = synchronized(this) { people[key]?.let { if (it.outAt == 0L) it.outAt = System.currentTimeMillis() / 1000 } }

        fun who(device: String, ip: String): Attendee? = synchronized(this) {
            people[device] ?: if (Attend.counts(ip)) ips[ip]?.let { people[it] } else null
        }
    }

    class Attendee(val key: String, val name: String, val ip: String, val inAt: Long, val manual: Boolean) {
        @Volatile var outAt = 0L
        @Volatile var removed = false
    }

    /** A refused ballot from an IP that had already voted, with the name it gave. */
    class Attempt(val name: String, val ip: String, val time: Long)

    class Vote(val id: String, val question: String, val options: List<String>, val multiple: Boolean, val created: Long, /** Voters must give a name. */
             val names: Boolean = false) {
        @Volatile var board: ByteArray? = null
        @Volatile var ended = false
        val ballots = LinkedHashMap<String, Ballot>()
        // Refused second ballots from the same IP, shown beside the result.
        val attempts = ArrayList<Attempt>()

        /** The device's ballot or, where the IP counts, any ballot from the same IP. */
        fun ballotOf(device: String, ip: String): Ballot? = synchronized(this) {
            ballots[device]
                ?: if (Attend.counts(ip)) ballots.values.firstOrNull { it.ip == ip } else null
        }
        fun counts() = synchronized(this) {
            IntArray(options.size).also { c -> ballots.values.filter { !it.removed }.forEach { for (i in it.choices) c[i]++ } }
        }
        fun voters() = synchronized(this) { ballots.values.count { !it.removed } }
        fun list() = synchronized(this) { ballots.values.filter { !it.removed } }
        /** Removed ballots are not counted; the device still cannot vote again. */
        fun remove(device: String) = synchronized(this) { ballots[device]?.let { it.removed = true; (this as Object).notifyAll() } }

        /** Changes with every ballot, removal, refused attempt or the end of the vote. */
        fun version() = synchronized(this) { ballots.size * 4 + ballots.values.count { it.removed } * 2 + attempts.size * 4096 + if (ended) 1 else 0 }
    }

    class Ballot(val device: String, val choices: IntArray, val name: String, val ip: String, val time: Long) {
        @Volatile var removed = false          // not counted any more
    }

    companion object {
        /** Cleaned name, or null unless it is 2 to 40 characters long. */
        fun cleanName(s: String): String? {
            // Control and format characters (Cc/Cf) are dropped: they can hide or reorder text on the
            // screen. Runs of whitespace become one space.
            val t = buildString { s.forEach { c ->
                if (!c.isISOControl() && Character.getType(c) != Character.FORMAT.toInt()) append(c) }
            }.trim().replace(Regex("\\s+"), " ")
            if (t.length < 2 || t.length > 40) return null
            return t
        }

        fun jsonString(s: String): String {
            val sb = StringBuilder("\"")
            for (c in s) when (c) {
                '\\' -> sb.append("\\\\"); '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n"); '\r' -> sb.append("\\r"); '\t' -> sb.append("\\t")
                '<', '>', '&', '\u2028', '\u2029' -> sb.append("\\u%04x".format(c.code))
                else -> if (c.code < 0x20) sb.append("\\u%04x".format(c.code)) else sb.append(c)
            }
            return sb.append('"').toString()
        }
    }
}
