/*
 * Builds one plain-text reading of a page by collecting (y, text) pairs from non-blank text boxes
 * and from handwriting line groups, then sorting them by y and joining them with newlines.
 * Handwriting is read only when freehand strokes exist, and each line group picks a recognizer in
 * a fixed order.
 */
package com.brararix.solvboard.ai

import com.brararix.solvboard.model.Obj
import com.brararix.solvboard.model.StrokeObj
import com.brararix.solvboard.model.TextObj
import com.brararix.solvboard.model.Tool

/**
 * Turns the objects of one board **page** into an ordered text document: text boxes and
 * every stroke line recognised as text (Arabic OCR, or a ready handwriting model), ordered
 * top to bottom by their on-page position.
 */
class PageReader(
    private val arabic: ArabicRecognizer,
    private val ink: InkRecognizer,
    /** Languages whose ink model is ready to use. */
    private val inkReady: () -> Set<String>
) {
    /**
     * Blank text boxes and blank or empty recognitions are left out of the result.
     */
    fun read(objects: List<Obj>, aspect: Float, lang: String): String {
        val pieces = ArrayList<Pair<Float, String>>() // y → text

        // 1) text boxes, keyed by their on-page position
        objects.filterIsInstance<TextObj>().forEach { t ->
            if (t.text.isNotBlank()) pieces.add(t.y to t.text.trim())
        }

        // 2) handwriting: freehand strokes (no highlighter, tool or shape strokes), grouped into lines
        val freehand = objects.filterIsInstance<StrokeObj>()
            .filter { it.tool != Tool.Highlighter && !it.fromTool && it.shape == null && it.points.size > 0 }
        if (freehand.isNotEmpty()) {
            val ready = inkReady()
            for (grp in arabic.lines(freehand, aspect, false)) {
                val y = grp.minOf { it.bounds()[1] }
                val read: String? = try {
                    // Tried in order: the requested language's ink model if it is ready, then
                    // Arabic OCR for "ar", then the first ready ink model; if none applies, the
                    // line is skipped.
                    when {
                        lang in ready -> ink.read(lang, grp, aspect).firstOrNull()
                        lang == "ar" && arabic.available -> arabic.read(grp, aspect, true).text
                        ready.isNotEmpty() -> ink.read(ready.first(), grp, aspect).firstOrNull()
                        else -> null
                    }
                } catch (e: Exception) {
                    // A recognizer that throws drops only this line, not the whole page.
                    null
                }
                if (!read.isNullOrBlank()) pieces.add(y to ArabicJoin.fix(read.trim()))
            }
        }
        // sortedBy is stable, so at equal y a text box comes before ink lines.
        return pieces.sortedBy { (y, _) -> y }.joinToString("\n") { (_, t) -> t }
    }
}
