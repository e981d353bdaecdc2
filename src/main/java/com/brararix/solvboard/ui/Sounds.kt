/*
 * Synthesizes every feedback sound in code, caches each as a WAV file and plays it through one
 * shared SoundPool. init must run first: it loads the preferences, builds the pool and starts a
 * background thread that renders or reuses each WAV and stores its load id in ids under a short
 * name. The public play methods look up that name, check the global and per-category switches read
 * live from preferences, and play at the stored volume. Until a sound's id is stored, or if
 * rendering failed, its call does nothing.
 */
package com.brararix.solvboard.ui

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * Small synth tones for UI feedback and the attendance open / close / check-in sounds.
 * All synthesized (no assets); each sound renders to a mono 16-bit PCM WAV in the
 * background and plays through a [SoundPool].
 */
object Sounds {
    private const val RATE = 44100
    private var pool: SoundPool? = null
    private val ids = ConcurrentHashMap<String, Int>()
    private var prefs: SharedPreferences? = null

    /**
     * Before init, prefs is null, so this reads false and every gated sound stays silent; after
     * init it defaults to true.
     */
    var on: Boolean
        get() = prefs?.getBoolean("sndOn", true) ?: false
        set(v) { prefs?.edit()?.putBoolean("sndOn", v)?.apply() }
    /**
     * Stored as a percentage clamped to 0..100; play divides it by 100, so 60 becomes a gain of
     * 0.6 on both channels.
     */
    var volume: Int
        get() = prefs?.getInt("sndVolume", 60) ?: 60
        set(v) { prefs?.edit()?.putInt("sndVolume", v.coerceIn(0, 100))?.apply() }

    // Per-category switches.
    enum class Kind(val key: String) {
        Click("sndClicks"), Share("sndShare"), Picker("sndPicker"), Attend("sndAttend")
    }
    fun enabled(k: Kind): Boolean = prefs?.getBoolean(k.key, true) ?: true
    fun enable(k: Kind, v: Boolean) { prefs?.edit()?.putBoolean(k.key, v)?.apply() }

    fun init(ctx: Context) {
        // A second call returns early, so the pool, preferences and render thread are created only
        // once.
        if (pool != null) return
        prefs = ctx.getSharedPreferences("sounds", Context.MODE_PRIVATE)
        pool = SoundPool.Builder().setMaxStreams(4)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .build()
        val p = pool!!
        Thread {
            try {
                // WAV files already in this cache directory are reused rather than re-rendered.
                val dir = File(ctx.cacheDir, "sounds-1").apply { mkdirs() }
                val set = listOf(
                    "click" to clickPcm(),
                    "tick" to tones(listOf(Note(2900.0, 0.0, 0.012, 0.35))),
                    "share" to tones(listOf(Note(1046.5, 0.0, 0.22, 0.5), Note(1568.0, 0.09, 0.30, 0.45))),
                    "win" to tones(listOf(Note(523.3, 0.0, 0.16, 0.4), Note(659.3, 0.08, 0.16, 0.4), Note(784.0, 0.16, 0.18, 0.4), Note(1046.5, 0.24, 0.45, 0.5))),
                    "open" to tones(listOf(Note(659.3, 0.0, 0.20, 0.45), Note(987.8, 0.10, 0.32, 0.45))),   // E5 -> B5
                    "close" to tones(listOf(Note(987.8, 0.0, 0.20, 0.45), Note(659.3, 0.10, 0.32, 0.45))),  // B5 -> E5
                    "pop" to tones(listOf(Note(880.0, 0.0, 0.09, 0.4, glide = 1.5))),
                )
                // Any exception ends the loop and is swallowed, leaving later names without an id,
                // so those sounds stay silent.
                for ((name, pcm) in set) {
                    val f = File(dir, "$name.wav")
                    if (!f.exists()) f.writeBytes(wav(pcm))
                    ids[name] = p.load(f.absolutePath, 1)
                }
            } catch (_: Throwable) { }
        }.start()
    }

    private fun play(name: String, k: Kind) {
        if (!on || !enabled(k)) return
        val id = ids[name] ?: return
        val v = volume / 100f
        pool?.play(id, v, v, 1, 0, 1f)
    }

    fun click() = play("click", Kind.Click)
    fun share() = play("share", Kind.Share)
    fun tick() = play("tick", Kind.Picker)
    fun win() = play("win", Kind.Picker)

    /** Attendance window open / close. */
    fun attendOpen() = play("open", Kind.Attend)
    fun attendClose() = play("close", Kind.Attend)
    /** Roster check-in ping. */
    fun checkIn() = play("pop", Kind.Attend)

    /** Preview the volume setting (plays the share sound, ignoring the on/category switches). */
    fun sample() { val id = ids["share"] ?: return; val v = volume / 100f; pool?.play(id, v, v, 1, 0, 1f) }

    private data class Note(val freq: Double, val at: Double, val len: Double,
                            val amp: Double, val glide: Double = 1.0)

    /** Mixed sine tones with a fast attack and exponential-ish decay. */
    private fun tones(notes: List<Note>): ShortArray {
        /**
         * Length is the latest note end plus 20 ms, so every note fits: for share, max(0.22,
         * 0.09+0.30)+0.02 = 0.41 s, or 18081 samples.
         */
        val total = notes.maxOf { it.at + it.len } + 0.02
        val buf = DoubleArray((total * RATE).toInt())
        for (n in notes) {
            val i0 = (n.at * RATE).toInt(); val ln = (n.len * RATE).toInt()
            var ph = 0.0
            for (i in 0 until ln) {
                val t = i / ln.toDouble()
                // Frequency slides linearly from freq to freq×glide across the note; pop rises
                // from 880 Hz to 1320 Hz, and phase is accumulated so the slide stays continuous.
                val f = n.freq * (1 + (n.glide - 1) * t)
                ph += 2 * PI * f / RATE
                // A linear 4 ms attack (176.4 samples) times an exponential decay that reaches
                // exp(-5), about 0.7%, at the note's end.
                val env = minOf(1.0, i / (RATE * 0.004)) * exp(-t * 5.0)
                buf[i0 + i] += n.amp * env * (sin(ph) + 0.25 * sin(2 * ph))
            }
        }
        return toPcm(buf)
    }

    /** Short "clack": decaying noise burst plus a tonal tap. */
    private fun clickPcm(): ShortArray {
        val n = (RATE * 0.03).toInt()
        val buf = DoubleArray(n)
        // A fixed seed makes the noise, and so the cached click, identical on every render.
        val rnd = Random(7)
        var state = 0.0
        for (i in 0 until n) {
            val t = i / RATE.toDouble()
            // Decays with a 4 ms time constant, so by the 30 ms end (1323 samples) it is down to
            // about exp(-7.5).
            val env = exp(-i / (RATE * 0.004))
            state = state * 0.6 + (rnd.nextDouble() * 2 - 1) * 0.4   // soft low-pass
            val tone = sin(2 * PI * 1800.0 * t)
            buf[i] = env * state * 0.35 + env * tone * 0.25
        }
        return toPcm(buf)
    }

    private fun toPcm(buf: DoubleArray): ShortArray {
        // Normalizes so the loudest sample lands at 70% of full scale (about 22936); the floor
        // avoids dividing by zero on silence.
        val peak = buf.maxOf { abs(it) }.coerceAtLeast(1e-6)
        return ShortArray(buf.size) { (buf[it] / peak * 0.7 * Short.MAX_VALUE).toInt().toShort() }
    }

    private fun wav(pcm: ShortArray): ByteArray {
        // Byte count of the mono 16-bit samples, which follow a 44-byte header; click's 1323
        // samples give 2646 data bytes.
        val data = pcm.size * 2
        val out = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        fun s(t: String) = out.put(t.toByteArray())
        s("RIFF"); out.putInt(36 + data); s("WAVE"); s("fmt "); out.putInt(16)
        // PCM format 1, one channel, the sample rate, then a byte rate of RATE×2 = 88200 because
        // each frame is two bytes; every field is little-endian, as WAV requires.
        out.putShort(1); out.putShort(1); out.putInt(RATE); out.putInt(RATE * 2)
        out.putShort(2); out.putShort(16); s("data"); out.putInt(data)
        pcm.forEach { out.putShort(it) }
        return out.array()
    }
}
