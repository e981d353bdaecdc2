/*
 * Turns a list of drawn strokes into handwriting-recognition candidates using ML Kit Digital Ink.
 * ready and download check for and fetch a language's model through RemoteModelManager. read
 * builds an Ink with made-up timestamps and scaled coordinates, then asks a recognizer client that
 * is cached per language. Every call blocks on a Task, so callers must stay off the main thread,
 * and close releases all cached clients.
 */
package com.brararix.solvboard.ai

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognition
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions
import com.google.mlkit.vision.digitalink.recognition.Ink
import com.google.mlkit.vision.digitalink.recognition.RecognitionContext
import com.google.mlkit.vision.digitalink.recognition.WritingArea
import com.brararix.solvboard.model.StrokeObj
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * ML Kit Digital Ink recognizer. One client is kept per language and reused
 * across recognitions.
 */
class InkRecognizer {

    /**
     * Guarded by synchronizing on itself, so that read and close called from different threads
     * create one client per language.
     */
    private val clients = HashMap<String, DigitalInkRecognizer>()
    private val manager = RemoteModelManager.getInstance()

    /**
     * Throws IllegalArgumentException when the tag has no matching ML Kit model.
     */
    private fun model(lang: String): DigitalInkRecognitionModel {
        val id = DigitalInkRecognitionModelIdentifier.fromLanguageTag(lang)
            ?: throw IllegalArgumentException(lang)
        return DigitalInkRecognitionModel.builder(id).build()
    }

    /**
     * Any failure, including an unknown tag or the 10-second timeout, is reported as not
     * downloaded.
     */
    fun ready(lang: String): Boolean = try {
        Tasks.await(manager.isModelDownloaded(model(lang)), 10, TimeUnit.SECONDS)
    } catch (_: Exception) {
        false
    }

    /**
     * Blocks for up to five minutes; failures and timeouts are thrown to the caller.
     */
    fun download(lang: String) {
        Tasks.await(
            manager.download(model(lang), DownloadConditions.Builder().build()),
            5, TimeUnit.MINUTES
        )
    }

    /** Recognize one batch of strokes as it appears on-screen. */
    fun read(
        lang: String,
        strokes: List<StrokeObj>,
        aspect: Float,
        before: String = "",
    ): List<String> {
        val client = synchronized(clients) {
            clients.getOrPut(lang) {
                DigitalInkRecognition.getClient(
                    DigitalInkRecognizerOptions.builder(model(lang)).build()
                )
            }
        }

        val ink = Ink.builder()
        var t = 0L
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (st in strokes) {
            if (st.points.isEmpty()) continue
            val sb = Ink.Stroke.builder()
            // Spread the stroke's draw time evenly over its points, at least 4 ms apart.
            val step = max(4L, (if (st.drawMs > 0) st.drawMs.toLong() else st.points.size * 8L) / max(1, st.points.size))
            for (p in st.points) {
                // y is scaled by 1080 and x by 1080·aspect, so the ink keeps the on-screen
                // proportions.
                sb.addPoint(Ink.Point.create(p.x * 1080f * aspect, p.y * 1080f, t))
                t += step
                minY = min(minY, p.y)
                maxY = max(maxY, p.y)
            }
            ink.addStroke(sb.build())
            // A 150 ms gap separates consecutive strokes in time.
            t += 150
        }

        // Writing area height follows the ink's height, with a floor.
        val h = max(40f, (maxY - minY) * 1080f * 1.3f)
        val ctx = RecognitionContext.builder()
            .setPreContext(before.takeLast(20))
            .setWritingArea(WritingArea(aspect * 1080f, h))
            .build()
        val result = Tasks.await(client.recognize(ink.build(), ctx), 20, TimeUnit.SECONDS)
        // Candidates keep the recognizer's order, with blanks and duplicates removed after
        // trimming.
        return result.candidates.map { it.text.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    fun close() {
        synchronized(clients) {
            clients.values.forEach { it.close() }
            clients.clear()
        }
    }
}
