/*
 * Runs ClassServer on a real port and talks to it over HTTP on 127.0.0.1: shares, votes,
 * attendance check-in, and the paths the phone pages' scripts ask for. A phone on the LAN is
 * played by handing a request with its address to handle.
 */
package com.brararix.solvboard.server

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ClassServerTest {
    private lateinit var dir: File
    private lateinit var server: ClassServer
    private var port = 0

    private class Reply(val code: Int, val body: ByteArray) {
        val text get() = String(body, Charsets.UTF_8)
    }

    @Before fun setUp() {
        // Each test gets a new temp directory and server. start returns the port the server bound.
        dir = Files.createTempDirectory("class").toFile()
        server = ClassServer(dir)
        port = server.start()
    }

    @After fun tearDown() {
        server.stop()
        dir.deleteRecursively()
    }

    /** One HTTP/1.0 request, read until the server closes the connection. */
    private fun call(path: String, method: String = "GET", body: String = "", device: String = DEVICE): Reply =
        Socket("127.0.0.1", port).use { s ->
            s.soTimeout = 10000
            val b = body.toByteArray()
            // The pid cookie identifies the device. With HTTP/1.0 the server closes the socket
            // after replying, which lets copyTo read to the end.
            s.getOutputStream().write(("$method $path HTTP/1.0\r\nHost: 127.0.0.1\r\nCookie: pid=$device\r\n" +
                "Content-Type: application/json\r\nContent-Length: ${b.size}\r\n\r\n").toByteArray() + b)
            reply(ByteArrayOutputStream().also { s.getInputStream().copyTo(it) }.toByteArray())
        }

    /** A POST handed to the server as if it came from a phone at a LAN address. */
    private fun lan(path: String, body: String, device: String): Reply = reply(ByteArrayOutputStream().also {
        // The server's handler is called directly with a LAN source address, and it writes its
        // reply into a buffer instead of a socket. Header names are given in lower case.
        server.handle(ClassServer.Request("POST", path, mapOf("cookie" to "pid=$device"), body.toByteArray(), "192.168.1.20", "HTTP/1.0"), it)
    }.toByteArray())

    private fun reply(all: ByteArray): Reply {
        // ISO-8859-1 maps each byte to one char, so the index found in the string is also the byte
        // index where the body starts.
        val head = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
        // The status is the second word of the status line; "HTTP/1.0 404 Not Found" gives 404.
        return Reply(String(all, 0, head, Charsets.ISO_8859_1).split(' ')[1].toInt(), all.copyOfRange(head + 4, all.size))
    }

    @Test fun shareServesPageImageAndPdf() {
        val png = byteArrayOf(1, 2, 3, 4)
        val pdf = "%PDF-1.4 test".toByteArray()
        val code = server.addShare("Lesson", listOf(png), pdf)
        val page = call("/share/$code")
        assertEquals(200, page.code)
        // The share page's script carries the share code.
        assertTrue(page.text.contains("const code='$code'"))
        assertTrue(call("/api/share/$code").text.contains("\"pages\":1"))
        assertArrayEquals(png, call("/share/$code/p/1.png").body)
        // Only one page was shared, so page 2 gets 404; an unknown code gets 404 too.
        assertEquals(404, call("/share/$code/p/2.png").code)
        assertArrayEquals(pdf, call("/share/$code/pdf").body)
        assertEquals(404, call("/share/ZZZZZZZZ/pdf").code)
    }

    @Test fun voteTakesOneBallotPerDevice() {
        val v = server.startVote("Q?", listOf("A", "B"), multiple = false)
        val state = call("/api/vote/${v.id}")
        assertEquals(200, state.code)
        assertTrue(state.text.contains("\"mine\":false"))
        // With multiple = false, two choices are rejected with 400.
        assertEquals(400, call("/api/vote/${v.id}/cast", "POST", """{"choices":[0,1]}""").code)
        assertEquals(200, call("/api/vote/${v.id}/cast", "POST", """{"choices":[1]}""").code)
        val again = call("/api/vote/${v.id}/cast", "POST", """{"choices":[0]}""")
        // A second ballot from the same pid cookie gets 409 with the body "already".
        assertEquals(409, again.code)
        assertEquals("already", again.text)
        assertTrue(call("/api/vote/${v.id}").text.contains("\"mine\":true"))
        val result = call("/api/vote/${v.id}/result").text
        // The counts follow option order, so one ballot for B gives [0, 1] with one voter.
        assertTrue(result, result.contains("\"counts\":[0,1],\"voters\":1"))
        // Two phones behind one Wi-Fi address: the second is told that its connection voted.
        assertEquals(200, lan("/api/vote/${v.id}/cast", """{"choices":[0]}""", OTHER).code)
        val sameLine = lan("/api/vote/${v.id}/cast", """{"choices":[0]}""", THIRD)
        assertEquals(409, sameLine.code)
        assertEquals("ip", sameLine.text)
        server.endVote(v.id)
        // After endVote a ballot gets 410, even from a device that voted over LAN.
        assertEquals(410, call("/api/vote/${v.id}/cast", "POST", """{"choices":[0]}""", OTHER).code)
    }

    @Test fun attendanceAcceptsCurrentCodeOnly() {
        val a = server.startAttendance("Class")
        val wrong = call("/api/attend/${a.id}/check", "POST", """{"name":"Sara","code":"99999"}""")
        // A wrong code gets 400 "code" and records nobody.
        assertEquals(400, wrong.code)
        assertEquals("code", wrong.text)
        assertEquals(0, a.list().size)
        // a.code() gives the code currently accepted.
        val ok = call("/api/attend/${a.id}/check", "POST", """{"name":"Sara","code":"${a.code()}"}""")
        assertEquals(200, ok.code)
        assertTrue(ok.text.contains("\"name\":\"Sara\""))
        assertEquals(listOf("Sara"), a.list().map { it.name })
        assertEquals(1, a.present())
    }

    /** Every path a page's script builds from a literal plus its code or id gets an answer. */
    @Test fun pageScriptPathsAreServed() {
        val code = server.addShare("S", listOf(byteArrayOf(9)), byteArrayOf(8))
        val v = server.startVote("Q?", listOf("A", "B"), multiple = false)
        v.board = byteArrayOf(7)
        server.endVote(v.id)  // so the event stream ends after its one message
        val a = server.startAttendance("Class")
        // Matches a quoted path starting with "/", any +token pieces that follow (a name or a
        // quoted literal), and an optional ,{method:'POST'}. For example,
        // '/api/vote/'+id+'/cast',{method:'POST'} becomes /api/vote/ + id + /cast with POST.
        val chain = Regex("""["'](/[\w./-]*)'((?:\+(?:\w+|'[^']*'))*)(,\{method:'POST')?""")
        for ((page, id) in listOf("/share/$code" to code, "/vote/${v.id}" to v.id, "/attend/${a.id}" to a.id)) {
            val paths = chain.findAll(call(page).text).map { m ->
                val sb = StringBuilder(m.groupValues[1])
                for (tok in m.groupValues[2].split('+').drop(1)) {
                    // A name i is replaced by 1; any other name becomes the page's code or id.
                    if (!tok.startsWith("'")) { sb.append(if (tok == "i") "1" else id); continue }
                    val lit = tok.trim('\'')
                    // Only the literal's leading path characters are used. If the literal goes on
                    // past them, the path ends there.
                    val path = Regex("""^[\w./-]*""").find(lit)!!.value
                    sb.append(path)
                    if (path != lit) break
                }
                sb.toString() to (if (m.groupValues[3].isEmpty()) "GET" else "POST")
            }.toList()
            // At least two paths per page shows the pattern is actually matching the scripts.
            assertTrue(page, paths.size >= 2)
            // Only 404 is ruled out, so answers such as 400 for an empty body still count as
            // served.
            for ((p, method) in paths) assertNotEquals("$method $p", 404, call(p, method).code)
        }
    }

    private companion object {
        /**
         * Three distinct pid cookie values, one for each simulated phone.
         */
        const val DEVICE = "0123456789abcdef0123"
        const val OTHER = "fedcba98765432100123"
        const val THIRD = "00112233445566778899"
    }
}
