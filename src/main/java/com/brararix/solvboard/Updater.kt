/*
 * Checks a signed update feed off the main thread and, when a newer build is published, offers it,
 * streams the APK into a PackageInstaller session and commits that session. check() runs fetch()
 * on the worker. fetch() pulls the manifest and its detached signature through open()/http(),
 * checks them with verify() and parses an Info. The result is posted back to the main Handler to
 * be sorted. offer() leads to download(), which writes into a session while hashing, then commit()
 * hands the session to the system and listens for the outcome by broadcast. UI work happens only
 * through main.post, and network and session I/O only inside worker.execute.
 */
package com.brararix.solvboard

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.brararix.solvboard.ui.Strings
import com.brararix.solvboard.ui.Ui
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ExecutorService

/**
 * In-app updates via a signed feed. An update is accepted only if it comes
 * over HTTPS from the allowed host, its manifest carries a valid RSA-PSS
 * signature matching the public key pinned here, and the downloaded APK matches
 * the signed size + SHA-256. Installation goes through the system PackageInstaller.
 *
 *   manifest:  https://host/updates/stable/version.json     (signed)
 *   signature: https://host/updates/stable/version.json.sig (Base64)
 */
class Updater(
    private val act: Activity,
    private val ui: Ui,
    private val worker: ExecutorService,
    private val main: Handler
) {
    // Host used both as the trusted origin (allowlist) and the feed.
    private val host = "updates.example"
    /**
     * The signature is fetched from this same address with ".sig" appended, so both files always
     * come from the same path.
     */
    private val manifestUrl = "https://$host/updates/stable/version.json"
    // Sentinel returned by fetch() when the manifest signature does not verify.
    private val noSignature = Info("", 0, "", "", 0L, "")

    /**
     * Callers invoke this on the main thread, either directly from check() or inside main.post
     * blocks.
     */
    private fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_LONG).show()

    // `silent`: no toasts for progress, errors or "up to date"; only an
    // available update is offered.
    fun check(silent: Boolean = false) {
        if (!silent) toast(Strings.t("checkingupdate"))
        // Any exception from the network, JSON parsing or a failed require is collapsed into null,
        // so the UI branch only ever sees null, the sentinel, or a verified Info.
        worker.execute {
            val info = try {
                fetch()
            } catch (e: Exception) {
                null
            }
            // The lifecycle test drops the result if the Activity finished while fetching, so no
            // toast or dialog is attached to a dead window.
            main.post {
                if (act.isFinishing || act.isDestroyed) return@post
                // Order matters here: null and the sentinel are tested before isNewer, because the
                // sentinel's code 0 would otherwise just read as "not newer".
                when {
                    info == null -> {
                        Telemetry.fail("update.check", if (silent) "auto" else "")
                        if (!silent) toast(Strings.t("updatefail"))
                    }
                    info === noSignature -> {
                        Telemetry.fail("update.signature")
                        if (!silent) toast(Strings.t("nosig"))
                    }
                    // For example, an installed versionCode of 41 against a manifest code of 42
                    // offers the update, while 42 or lower counts as up to date. Version names
                    // play no part in this.
                    !isNewer(info) -> {
                        Telemetry.ok("update.check", "latest")
                        if (!silent) toast(Strings.t("uptodate"))
                    }
                    else -> {
                        Telemetry.ok("update.check", "new=${info.version}")
                        offer(info)
                    }
                }
            }
        }
    }

    /**
     * Returns the running package's versionName and versionCode; isNewer uses only the code.
     */
    private fun current(): Pair<String, Int> {
        val p = act.packageManager.getPackageInfo(act.packageName, 0)
        // On API 28 and later, longVersionCode is narrowed to Int, dropping the high 32 bits. This
        // matches Info.code, which is also an Int.
        val code = if (Build.VERSION.SDK_INT >= 28) p.longVersionCode.toInt() else {
            @Suppress("DEPRECATION") p.versionCode
        }
        return (p.versionName ?: "0") to code
    }

    private fun isNewer(i: Info) = i.code > current().second

    private class Info(
        val version: String, val code: Int, val notes: String,
        val url: String, val size: Long, val sha256: String
    )

    // ---------------- HTTPS (host-pinned, no redirects, bounded) -------------

    private fun open(url: String): HttpURLConnection {
        /**
         * The trailing slash in the prefix stops a longer host name that merely starts with the
         * same text from passing the allowlist.
         */
        require(url.startsWith("https://$host/")) { "address not allowed" }
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false   // a redirect could leave the allowed host
        /**
         * Timeouts are 15 s to connect and 30 s between reads.
         */
        c.connectTimeout = 15000
        c.readTimeout = 30000
        /**
         * Reading responseCode sends the request. Any status other than 200, including a 3xx since
         * redirects are off, throws IllegalStateException through error(). On success the
         * connection is returned open, and the caller must disconnect it.
         */
        if (c.responseCode != HttpURLConnection.HTTP_OK) {
            c.disconnect()
            error("HTTP ${c.responseCode}")
        }
        return c
    }

    /**
     * The default cap of 1 shl 20 is 1,048,576 bytes, which applies to both the manifest and the
     * signature.
     */
    private fun http(url: String, max: Int = 1 shl 20): ByteArray {
        val c = open(url)
        return try {
            c.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16384)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // The size is checked after each chunk, so at most max plus one 16 KiB chunk
                    // is buffered before the read fails.
                    require(out.size() <= max) { "too large" }  // streaming: never buffer unbounded
                }
                out.toByteArray()
            }
        } finally {
            c.disconnect()
        }
    }

    // ---------------- manifest + verification --------------------------------

    private fun fetch(): Info? {
        // The manifest is kept as raw bytes so the signature is checked over exactly what arrived,
        // before any JSON parsing.
        val raw = http(manifestUrl)
        val sig = http("$manifestUrl.sig").toString(Charsets.UTF_8).trim()
        // A failed check returns the sentinel instead of throwing, which lets check() report it
        // apart from network errors.
        if (!verify(raw, sig)) return noSignature
        val root = JSONObject(raw.toString(Charsets.UTF_8))
        // A manifest without an "android" object yields null, which check() reports as a generic
        // failure.
        val a = root.optJSONObject("android") ?: return null
        // android/notes, when present, wins over the shared root "notes".
        val notesObj = a.optJSONObject("notes") ?: root.optJSONObject("notes")
        // The current language entry is used if present, otherwise "en". optString gives "" for a
        // missing key, so an empty translation also falls back, and notes end up "" when neither
        // key exists.
        val notes = notesObj?.let {
            val pref = it.optString(Strings.lang)
            if (pref.isNotEmpty()) pref else it.optString("en")
        } ?: ""
        // getString, getInt and getLong throw on missing keys, and check() turns that exception
        // into null.
        val url = a.getString("url")
        // The APK address is held to the same host prefix as the feed, and open() checks it again
        // when the download starts.
        require(url.startsWith("https://$host/"))
        return Info(
            a.getString("version"), a.getInt("versionCode"), notes,
            url, a.getLong("size"), a.getString("sha256").lowercase(Locale.ROOT)
        )
    }

    /** RSA-PSS/SHA-256 signature check against the pinned key. */
    private fun verify(data: ByteArray, sigB64: String): Boolean {
        // The BEGIN/END armour lines are dropped and the Base64 lines are joined; decoding that
        // text gives the X.509 SubjectPublicKeyInfo DER.
        val body = PublicKeyPem.lines().filter { !it.startsWith("-----") }.joinToString("")
        val key: PublicKey = try {
            KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body)))
        } catch (e: Exception) {
            Telemetry.fail("update.key", e)
            return false
        }
        val sig = try {
            Base64.getDecoder().decode(sigB64)
        } catch (e: Exception) {
            Telemetry.fail("update.sigformat", e)
            return false
        }
        // Providers register RSA-PSS under different names; try both with the
        // same parameters: SHA-256, MGF1-SHA-256, salt 32 bytes, trailer 1.
        var last: Exception? = null
        // The first algorithm name the provider accepts decides the result, because return inside
        // run exits verify() on both true and false. Only an exception, such as an unknown
        // algorithm or unsupported parameters, moves on to the next name.
        for (algo in listOf("SHA256withRSA/PSS", "RSASSA-PSS")) {
            try {
                return Signature.getInstance(algo).run {
                    setParameter(
                        PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1)
                    )
                    initVerify(key)
                    update(data)
                    val ok = verify(sig)
                    if (!ok) Telemetry.fail("update.verify", "mismatch with $algo")
                    ok
                }
            } catch (e: Exception) {
                last = e
            }
        }
        // This line is reached only when every name threw; last then holds the exception from the
        // final attempt.
        Telemetry.fail("update.verify", last ?: IllegalStateException("no RSA-PSS"))
        return false
    }

    // ---------------- offer + download + install -----------------------------

    private fun offer(i: Info) {
        // The dialog body shows the notes and a single button, which dismisses the dialog before
        // download() starts.
        ui.dialog(Strings.t("newversion") + " " + i.version) { body, d ->
            body.addView(ui.label(i.notes, 4.5f, ui.sub))
            body.addView(ui.rowButton(Strings.t("download"), null, true) {
                d.dismiss()
                download(i)
            })
        }.show()
    }

    private fun download(i: Info) {
        val pm = act.packageManager
        // Without permission to install unknown apps, the user is sent to this package's settings
        // screen and the method returns. Nothing resumes on its own; a later offer has to start
        // the download again.
        if (!pm.canRequestPackageInstalls()) {
            toast(Strings.t("allowinstall"))
            act.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${act.packageName}"))
            )
            return
        }
        Telemetry.use("update.download", i.version)
        // The size is shown in MiB; for example, 25,165,824 bytes gives 24.0.
        val totalMb = i.size / 1048576.0

        // Progress UI: percentage above the bar and an explicit "X / Y MB" line.
        val num = ui.label("0%", 12f, ui.text, true).apply { gravity = Gravity.CENTER }
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
            // A maximum of 1000 gives the bar 0.1 % steps, matching the fraction * 1000 used in
            // progress().
            max = 1000
            progressTintList = ColorStateList.valueOf(ui.accent)
        }
        val mb = ui.label(String.format(Locale.ROOT, "0 / %.0f MB", totalMb), 4.5f, ui.sub)
            .apply { gravity = Gravity.CENTER }

        // Holds the time of the last posted update and is read and written only by progress() on
        // the worker thread.
        var last = 0L
        val title = Strings.t("downloading") + " " + i.version
        val dlg = ui.dialog(title) { b, _ ->
            b.addView(num)
            b.addView(
                bar,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ui.mm(6f)
                ).apply { setMargins(0, ui.mm(3f), 0, ui.mm(2f)) }
            )
            b.addView(mb)
        }
        dlg.show()

        // Throttled to one update per 200 ms unless `finishing` is given, which
        // replaces the percentage with a status text.
        fun progress(done: Long, finishing: String? = null) {
            val now = System.currentTimeMillis()
            // A call that passes finishing always gets through the throttle, so the final status
            // is never dropped.
            if (finishing == null && now - last < 200) return
            last = now
            main.post {
                // coerceAtLeast(1) avoids dividing by zero when size is 0, and the clamp keeps the
                // bar between 0 and 1000. For example, 12,582,912 of 25,165,824 bytes gives 0.5,
                // which shows "50%", sets progress to 500 and shows "12.0 / 24 MB".
                val fraction = (done.toDouble() / i.size.coerceAtLeast(1)).coerceIn(0.0, 1.0)
                num.text = finishing ?: "${(fraction * 100).toInt()}%"
                bar.progress = (fraction * 1000).toInt()
                mb.text = String.format(Locale.ROOT, "%.1f / %.0f MB", done / 1048576.0, totalMb)
            }
        }

        worker.execute {
            val installer = pm.packageInstaller
            // The value -1 means no session exists yet, so the catch only abandons a session that
            // was actually created.
            var sessionId = -1
            try {
                sessionId = installer.createSession(
                    PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                )
                installer.openSession(sessionId).use { session ->
                    val digest = MessageDigest.getInstance("SHA-256")
                    var total = 0L
                    open(i.url).let { conn ->
                        try {
                            // The stream is opened with the signed size as its expected length;
                            // the hash is computed over the same bytes as they are written.
                            session.openWrite("solvboard.apk", 0, i.size).use { out ->
                                conn.inputStream.use { input ->
                                    val buf = ByteArray(65536)
                                    while (true) {
                                        val n = input.read(buf)
                                        if (n < 0) break
                                        total += n
                                        // The total is checked before the chunk is hashed or
                                        // written, so a stream longer than the signed size fails
                                        // without writing the excess.
                                        require(total <= i.size) { "too large" }
                                        digest.update(buf, 0, n)
                                        out.write(buf, 0, n)
                                        progress(total)
                                    }
                                }
                                // fsync flushes the written data to storage before the stream
                                // closes and the session is later committed.
                                session.fsync(out)
                            }
                        } finally {
                            conn.disconnect()
                        }
                    }
                    val sha = digest.digest().joinToString("") { "%02x".format(it) }
                    // Both the length and the hash must match the signed values. A stream that
                    // ends short passes the loop but fails here, and the catch then abandons the
                    // session.
                    require(total == i.size && sha == i.sha256) { "hash mismatch" }
                    progress(total, finishing = Strings.t("installing"))
                    // This is a val copy of the var sessionId so the posted lambda captures a
                    // fixed value.
                    val sid = sessionId
                    main.post {
                        // Keep the final state visible briefly before closing the dialog.
                        main.postDelayed({ if (dlg.isShowing) dlg.dismiss() }, 1500)
                        commit(sid)
                    }
                }
            } catch (e: Exception) {
                // Failures while abandoning are swallowed so the original error is still the one
                // reported.
                if (sessionId >= 0) {
                    try {
                        installer.abandonSession(sessionId)
                    } catch (ignored: Exception) {
                    }
                }
                Telemetry.fail("update.download", e)
                main.post {
                    if (dlg.isShowing) dlg.dismiss()
                    toast(Strings.t("downloadfail"))
                }
            }
        }
    }

    /**
     * Commits the session filled by download(); the install result arrives later as a broadcast to
     * the receiver below.
     */
    private fun commit(sessionId: Int) {
        val installer = act.packageManager.packageInstaller
        val app = act.applicationContext
        val action = "com.brararix.solvboard.INSTALL_RESULT"

        // Handle the status in-app: launch the system confirmation when it asks,
        // report the outcome.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // An intent without a status extra is handled as a request for user action.
                when (val status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION
                )) {
                    // The system supplies a confirmation Intent. Because the receiver's context is
                    // the application context, NEW_TASK is needed to start an activity. The
                    // receiver stays registered here so it can receive the final status.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        @Suppress("DEPRECATION")
                        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        confirm?.let(c::startActivity)
                    }
                    // Unregistering is wrapped in try because unregistering a receiver twice
                    // throws.
                    PackageInstaller.STATUS_SUCCESS -> {
                        Telemetry.ok("update.install")
                        try {
                            app.unregisterReceiver(this)
                        } catch (ignored: Exception) {
                        }
                    }
                    else -> {
                        Telemetry.fail(
                            "update.install",
                            "status=$status ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""}"
                        )
                        Toast.makeText(
                            c, Strings.t("updatefail"), Toast.LENGTH_LONG
                        ).show()
                        try {
                            app.unregisterReceiver(this)
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }
        }
        // Registered on the application context so it does not depend on the Activity.
        val flag = if (Build.VERSION.SDK_INT >= 33) Context.RECEIVER_NOT_EXPORTED else 0
        // API 33 and later require an explicit export flag when registering, so this receiver is
        // registered as not exported. Earlier versions have no such flag: there the receiver asks
        // senders for a signature permission that only this app holds.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, IntentFilter(action), flag)
        } else {
            app.registerReceiver(receiver, IntentFilter(action), "${app.packageName}.INSTALL_RESULT_PERMISSION", null)
        }
        // FLAG_MUTABLE is set on API 31 and later because the installer adds its status extras to
        // this intent when it fires.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
        try {
            // The session is reopened by id because download() closed its own handle when its use
            // block ended.
            installer.openSession(sessionId).use { session ->
                session.commit(
                    PendingIntent.getBroadcast(
                        app, 0, Intent(action).setPackage(app.packageName), flags
                    ).intentSender
                )
            }
        } catch (e: Exception) {
            // A failed commit is reported and shown to the user; no result will come for the
            // receiver.
            try { app.unregisterReceiver(receiver) } catch (ignored: Exception) {}
            Telemetry.fail("update.commit", e)
            toast(Strings.t("updatefail"))
        }
    }

    /**
     * verify() uses only the lines between the armour markers of this constant.
     */
    companion object {
        // Pinned public key (X.509/DER, PEM-armoured).
        const val PublicKeyPem = """-----BEGIN PUBLIC KEY-----
MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA0QBGzPuEfP+GmovkpK0q
dqwR6GTgBR76LdT8fdwrLfhgxz5p+R32vpg4+KQO1QqR8FgM2aLZulbMCrlqRo2J
Su73G0cBsZAoliq5d4oBdpxkmgM88cELXMUiSOle5f39t16IOK34V7FGYSMYH4GO
pRy/U6qvNbmFGpRPP7OQJ9lTLpVsodcx10LApOiGutgZt9nCskUG1qiBEmq949xh
RWF+B+WzBREhVGkYv/vs1O9MjG+Eqd8OeoLvx0SrZXry42WgmjkfFRlZTM/QKlNG
oyLPSdrfMVHIH0iwMn42E4AyM+ay/slhs1bVhAMx1oNDHGH06hm1gBG0ncIYhRzO
VHLwD8umuWWHGHKzjz7o8fvz1KgQelsaFgHjDQcXJk4As4IAjfe26bCzlSZPvXIQ
EVxecq9WfNk5zUk7BrMRlQ5MKJfOXIyoWOKZOQe2wjcfaBnZK2YBWuZ5ifoQlwHA
0ouRkuNarKpPKQcNjvKvHNapygN3PUR7fyp0U7+fqHBBAgMBAAE=
-----END PUBLIC KEY-----"""
    }
}
