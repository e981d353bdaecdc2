/*
 * Stand-in for ML Kit Digital Ink recognition, which no reachable registry serves: only what
 * ai/InkRecognizer.kt calls. Ink is built as given; a recognizer recognises nothing and answers
 * with no candidates. Any well-formed language tag names a model; an empty or malformed one none.
 */
package com.google.mlkit.vision.digitalink.recognition

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.RemoteModel

class DigitalInkRecognitionModelIdentifier private constructor(val tag: String) {
    companion object {
        /**
         * Any tag of this shape gets an identifier here, whether or not a model exists for it,
         * while ML Kit gives null for tags it has no model for.
         */
        private val TAG = Regex("[a-z]{2,3}(-[A-Za-z0-9]{2,8})*")
        fun fromLanguageTag(tag: String): DigitalInkRecognitionModelIdentifier? =
            if (TAG.matches(tag)) DigitalInkRecognitionModelIdentifier(tag) else null
    }
}

class DigitalInkRecognitionModel private constructor(id: DigitalInkRecognitionModelIdentifier) :
    RemoteModel(id.tag) {
    class Builder(private val id: DigitalInkRecognitionModelIdentifier) {
        fun build() = DigitalInkRecognitionModel(id)
    }

    companion object {
        fun builder(id: DigitalInkRecognitionModelIdentifier) = Builder(id)
    }
}

class DigitalInkRecognizerOptions private constructor(val model: DigitalInkRecognitionModel) {
    class Builder(private val model: DigitalInkRecognitionModel) {
        fun build() = DigitalInkRecognizerOptions(model)
    }

    companion object {
        fun builder(model: DigitalInkRecognitionModel) = Builder(model)
    }
}

object DigitalInkRecognition {
    fun getClient(options: DigitalInkRecognizerOptions) = DigitalInkRecognizer(options.model)
}

class DigitalInkRecognizer internal constructor(val model: DigitalInkRecognitionModel) {
    /**
     * Gives a finished task with no candidates, whatever the ink and context, while ML Kit runs
     * the model on the ink and returns ranked candidates.
     */
    @Suppress("UNUSED_PARAMETER")
    fun recognize(ink: Ink, context: RecognitionContext): Task<RecognitionResult> =
        Task(RecognitionResult(emptyList()))

    fun close() {}
}

class Ink private constructor(val strokes: List<Stroke>) {
    class Point private constructor(val x: Float, val y: Float, val t: Long) {
        companion object {
            fun create(x: Float, y: Float, t: Long) = Point(x, y, t)
        }
    }

    class Stroke private constructor(val points: List<Point>) {
        class Builder {
            private val points = ArrayList<Point>()
            fun addPoint(p: Point) = apply { points.add(p) }
            fun build() = Stroke(points.toList())
        }

        companion object {
            fun builder() = Builder()
        }
    }

    class Builder {
        private val strokes = ArrayList<Stroke>()
        fun addStroke(s: Stroke) = apply { strokes.add(s) }
        fun build() = Ink(strokes.toList())
    }

    companion object {
        fun builder() = Builder()
    }
}

class WritingArea(val width: Float, val height: Float)

class RecognitionContext private constructor(val preContext: String, val writingArea: WritingArea?) {
    class Builder {
        private var pre = ""
        private var area: WritingArea? = null
        fun setPreContext(text: String) = apply { pre = text }
        fun setWritingArea(a: WritingArea) = apply { area = a }
        fun build() = RecognitionContext(pre, area)
    }

    companion object {
        fun builder() = Builder()
    }
}

class RecognitionCandidate(val text: String)

class RecognitionResult(val candidates: List<RecognitionCandidate>)
