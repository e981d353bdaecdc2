package com.brararix.solvboard.ai

import java.net.InetAddress
import java.net.URI

object AiEndpoints {
    /** Only https, or plain http to a local-network address: a private or
     *  loopback literal, "localhost", a ".local" name or a name with no dots.
     *  Credentials, fragments and key/token query parameters are refused. */
    fun allowed(endpoint: String): Boolean {
        val u = try { URI(endpoint.trim()) } catch (_: Exception) { return false }
        if (u.scheme == null || u.host == null) return false
        if (u.rawUserInfo != null || u.rawFragment != null) return false
        if ("key=" in (u.rawQuery ?: "").lowercase() || "token=" in (u.rawQuery ?: "").lowercase()) return false
        val literal = isLiteral(u.host)
        if (literal != null && !addressAllowed(literal, u.scheme == "http")) return false

        if (u.scheme == "https") return true
        if (u.scheme != "http") return false
        // A literal address was already checked above; a name has to look local.
        if (literal != null) return true
        val h = u.host
        return h.equals("localhost", true) || h.endsWith(".local", true) || '.' !in h
    }

    /** The address as given, if it is one — not as it resolves. */
    private fun isLiteral(host: String): InetAddress? =
        if (host.matches(Regex("[0-9.]+")) || ':' in host)
            try { InetAddress.getByName(host) } catch (_: Exception) { null } else null

    /** Link-local, multicast and unspecified addresses are never allowed; with
     *  [plainHttp] only loopback and private addresses are. */
    fun addressAllowed(ip: InetAddress, plainHttp: Boolean): Boolean {
        val b = ip.address.map { it.toInt() and 0xff }
        if (b.size == 4) {
            // Link-local, 0/8, multicast and class E.
            if (b[0] == 169 && b[1] == 254 || b[0] == 0 || b[0] >= 224) return false
            if (!plainHttp) return true
            // Loopback and private ranges.
            return b[0] == 127 || b[0] == 10
                || b[0] == 172 && b[1] in 16..31
                || b[0] == 192 && b[1] == 168
        }
        if (ip.isLinkLocalAddress || ip.isMulticastAddress || ip.isAnyLocalAddress) return false
        if (!plainHttp) return true
        // http only in clear to a loopback or unique-local address, like IPv4.
        if (ip.isLoopbackAddress) return true
        val f = b[0]
        return (f and 0xfe) == 0xfc   // fc00::/7 unique-local
    }

    /** The endpoint as typed is a chat URL — /models sits next to it. */
    fun modelsUrl(chatEndpoint: String): String {
        // A query string stays after the models path.
        val typed = chatEndpoint.trim()
        val e = typed.substringBefore('?')
        val q = typed.substringAfter('?', "").let { if (it.isEmpty()) "" else "?$it" }
        for (suffix in listOf("/chat/completions", "/messages"))
            if (e.endsWith(suffix, true)) return e.dropLast(suffix.length) + "/models" + q
        return "$e/models$q"
    }
}
