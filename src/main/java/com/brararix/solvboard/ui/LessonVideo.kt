/*
 * Turns a lesson timeline into an H.264 MP4 file. start sets up an encoder and an MPEG-4 muxer,
 * then keeps posting one runnable. Each run advances a playback position, paints the board into a
 * shared bitmap, converts it to YUV and queues it to the codec. drain pulls encoded output after
 * every queued buffer and writes samples once the output format is known. At the end a held final
 * frame and an end-of-stream buffer are queued, and finish releases everything, reporting success
 * only if the muxer track was started.
 */
package com.brararix.solvboard.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.SystemClock
import com.brararix.solvboard.Telemetry
import com.brararix.solvboard.model.Lesson
import com.brararix.solvboard.model.Note
import java.io.File
import java.nio.ByteBuffer

/**
 * Renders a lesson to an H.264 MP4 by walking its [Lesson.Timeline] at a fixed frame rate and
 * drawing frames with [LessonPainter]. A frame is encoded only when the board changes, otherwise
 * once per second, so stretches where the board stays the same cost few frames.
 *
 * It renders in short slices on the posting thread, then muxes the encoded samples to [out].
 */
class LessonVideo(
    note: Note,
    private val tl: Lesson.Timeline,
    private val aspect: Float,
    private val speed: Float,
    private val out: File
) {
    private val painter = LessonPainter(note, tl)
    private val width = 1920
    private val height = 1080
    private val fps = 30

    /**
     * The bitmap, its canvas and the pixel array are reused for every frame. finish recycles the
     * bitmap, so no drawing or encode may run after it.
     */
    private val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(frame)
    private val pixels = IntArray(width * height)

    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    /**
     * Lesson time in milliseconds. Each loop iteration advances it by stepMs, and it also drives
     * the progress fraction.
     */
    private var position = 0L
    /**
     * Stays -1 until the codec reports its output format. While it is negative, drain writes no
     * samples and finish reports failure.
     */
    private var track = -1
    /**
     * lastKey is the page:draw state of the last encoded frame. lastPts is that frame's timestamp
     * in microseconds, where -1 means nothing has been encoded yet.
     */
    private var lastKey = ""
    private var lastPts = -1L
    private val info = MediaCodec.BufferInfo()

    @Volatile
    var canceled = false

    /**
     * Every field is mutated without locks inside runnables handed to post, so post must not run
     * two of them at once. done is called exactly once: with out on success, or with null after
     * the partial file is deleted.
     */
    fun start(post: (Runnable) -> Unit, progress: (Float) -> Unit, done: (File?) -> Unit) {
        try {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
                )
                setInteger(MediaFormat.KEY_BIT_RATE, 6_000_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            }
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
            // If either the codec or the muxer fails to start, the catch block releases whatever
            // was created through finish and removes the partial file.
            muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            Telemetry.fail("video.start", e)
            finish(false)
            out.delete()
            done(null); return
        }

        val f = LessonPainter.fit(width, height, aspect)
        // This is lesson time covered per output frame. For example, at speed 2 it is 1000/30*2 =
        // 66.67, truncated to 66 ms. coerceAtLeast(1) stops a tiny speed such as 0.01 (0.33 → 0)
        // from never advancing position.
        val stepMs = (1000f / fps * speed).toLong().coerceAtLeast(1)
        val duration = tl.durationMs

        lateinit var runnable: Runnable
        runnable = Runnable {
            try {
                // The loop yields after this budget so that other work posted to the same thread
                // can run between slices.
                val deadline = SystemClock.uptimeMillis() + 40   // ~40ms of encoding per tick
                while (SystemClock.uptimeMillis() < deadline && position <= duration && !canceled) {
                    val (page, draw) = tl.at(position)
                    val key = "${page}:$draw"
                    // Lesson time is scaled by speed and converted to microseconds. For example,
                    // position 1000 ms at speed 2 gives 500,000 µs.
                    val pts = (position / speed * 1000).toLong()
                    // Re-encode only when the board changes, otherwise once per second.
                    if (key != lastKey || pts - lastPts >= 1_000_000) {
                        painter.draw(canvas, width, height, f, position)
                        encode(pts)
                        lastKey = key
                        lastPts = pts
                    }
                    position += stepMs
                }
                when {
                    // Cancellation wins even when the timeline has already been fully walked.
                    canceled -> { finish(false); out.delete(); done(null) }
                    position > duration -> {
                        // Hold the final board for 1.5 s past the end.
                        val endPts = (duration / speed * 1000).toLong() + 1_500_000
                        painter.draw(canvas, width, height, f, duration)
                        // maxOf keeps timestamps strictly increasing: the closing frame and
                        // end-of-stream come at least 1 and 2 µs after the last frame. For
                        // example, duration 10,000 ms at speed 1 gives endPts 11,500,000.
                        encode(maxOf(lastPts + 1, endPts))
                        endStream(maxOf(lastPts + 2, endPts + 1))
                        done(if (finish(true)) out else { out.delete(); null })
                    }
                    else -> {
                        // maxOf avoids dividing by zero. With duration 0, a single frame at
                        // position 0 is drawn and the next run takes the end branch.
                        progress(position.toFloat() / maxOf(1L, duration))
                        // The same runnable is posted again to continue. lateinit is what lets it
                        // refer to itself.
                        post.invoke(runnable)
                    }
                }
            } catch (e: Exception) {
                Telemetry.fail("video.encode", e)
                finish(false); out.delete(); done(null)
            }
        }
        post.invoke(runnable)
    }

    /**
     * Waits up to 10 ms per attempt. While no input buffer is free, it drains output without
     * blocking so the codec can release one, and it keeps retrying with no limit.
     */
    private fun inputIndex(c: MediaCodec): Int {
        var i = c.dequeueInputBuffer(10_000)
        while (i < 0) { drain(false); i = c.dequeueInputBuffer(10_000) }
        return i
    }

    /**
     * Writes the bitmap into the codec's input Image by each plane's row and pixel stride, so the
     * same loop serves planar and interleaved 4:2:0 layouts.
     */
    private fun encode(ptsUs: Long) {
        val c = codec!!
        val i = inputIndex(c)
        val image = c.getInputImage(i) ?: error("no input image")
        frame.getPixels(pixels, 0, width, 0, 0, width, height)
        val y = image.planes[0]; val u = image.planes[1]; val v = image.planes[2]
        val yb = y.buffer; val ub = u.buffer; val vb = v.buffer
        val yRow = y.rowStride; val ys = y.pixelStride
        val uRow = u.rowStride; val us = u.pixelStride
        val vRow = v.rowStride; val vs = v.pixelStride

        for (row in 0 until height) {
            val base = row * width
            val yBase = row * yRow
            val evenRow = (row and 1) == 0
            for (col in 0 until width) {
                val argb = pixels[base + col]
                val r = (argb shr 16) and 0xFF
                val g = (argb shr 8) and 0xFF
                val b = argb and 0xFF
                // This is the integer BT.601 limited-range formula. For white, ((220*255 + 128) >>
                // 8) + 16 = 235, and for black it gives 16.
                yb.put(yBase + col * ys, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte())
                // Chroma takes only the top-left pixel of each 2×2 block, so each chroma plane is
                // half the width and half the height.
                if (evenRow && (col and 1) == 0) {
                    val ci = (row shr 1) * uRow + (col shr 1) * us
                    val cj = (row shr 1) * vRow + (col shr 1) * vs
                    ub.put(ci, (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte())
                    vb.put(cj, (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte())
                }
            }
        }
        // The nominal 4:2:0 frame size is 1920*1080*3/2 = 3,110,400 bytes.
        c.queueInputBuffer(i, 0, width * height * 3 / 2, ptsUs, 0)
        drain(false)
    }

    /**
     * Queues an empty buffer flagged end-of-stream, then drains in blocking mode until that flag
     * comes back out.
     */
    private fun endStream(ptsUs: Long) {
        val c = codec!!
        val i = inputIndex(c)
        c.queueInputBuffer(i, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        drain(true)
    }

    /**
     * In non-EOS mode it returns as soon as no output is ready. In EOS mode it waits 10 ms per
     * poll and returns on the end-of-stream buffer or after 300 empty polls, which is about 3 s.
     */
    private fun drain(eos: Boolean) {
        val c = codec!!
        val m = muxer!!
        var stalls = 0
        while (true) {
            val i = c.dequeueOutputBuffer(info, if (eos) 10_000L else 0L)
            when {
                i == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (!eos || ++stalls > 300) return
                }
                i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // addTrack is only allowed before start, and writeSampleData only after it, so
                    // the track is added and the muxer started here, when the real output format
                    // first becomes known.
                    track = m.addTrack(c.outputFormat); m.start()
                }
                i >= 0 -> {
                    val buf: ByteBuffer = c.getOutputBuffer(i)!!
                    // Codec-config buffers carry SPS/PPS, which the track format already holds, so
                    // their size is zeroed and they are skipped as samples.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                    if (info.size > 0 && track >= 0) {
                        buf.position(info.offset); buf.limit(info.offset + info.size)
                        m.writeSampleData(track, buf, info)
                    }
                    c.releaseOutputBuffer(i, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    /**
     * Every exit path calls this. Each step is guarded separately so that one failing release does
     * not skip the rest. It returns false if the muxer never started or if stopping it throws.
     */
    private fun finish(ok: Boolean): Boolean {
        var result = ok
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        try { if (track >= 0) muxer?.stop() else result = false } catch (_: Exception) { result = false }
        try { muxer?.release() } catch (_: Exception) {}
        codec = null; muxer = null
        painter.release()
        if (!frame.isRecycled) frame.recycle()
        return result
    }
}
