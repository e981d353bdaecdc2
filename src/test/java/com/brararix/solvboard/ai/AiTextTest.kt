/*
 * The offline text jobs of ai/: typed shortcuts, the offline summary, page references in chat
 * text, quiz replies, CTC decoding and the reading order of a page.
 */
package com.brararix.solvboard.ai

import com.brararix.solvboard.model.Pt
import com.brararix.solvboard.model.StrokeObj
import com.brararix.solvboard.model.TextObj
import com.brararix.solvboard.model.Tool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AiTextTest {

    @Test fun shortcutsMapTypedWords() {
        // Surrounding spaces and letter case are ignored: "  Calc " maps to the calculator
        // command.
        assertEquals(listOf(BoardCommand("calculator")), Shortcuts.commands("  Calc "))
        assertEquals(listOf(BoardCommand("smartpen_off")), Shortcuts.commands("smart off"))
        // local tools are no board commands
        assertEquals(emptyList<BoardCommand>(), Shortcuts.commands("sum"))
        // A word that commands() drops is still resolved here to its local tool name.
        assertEquals("summary", Shortcuts.tool("sum"))
        // A misspelled word yields suggestions as pairs, and the first pair for "rulr" is ruler to
        // ruler.
        assertEquals("ruler" to "ruler", Shortcuts.similar("rulr").first())
    }

    @Test fun summaryPicksTheCentralSentence() {
        val text = "Plants need sunlight to grow. Water helps plants grow strong roots. " +
            "Sunlight, water and soil feed plants and their roots. Soil holds water for roots. " +
            "Birds sing in the morning."
        // With maxPoints 1 a single sentence is kept. The expected one shares its words (sunlight,
        // water, soil, plants, roots) with most of the others, while the sentence about birds
        // shares none.
        val s = OfflineSummarizer.summarize(text, maxPoints = 1)
        assertEquals(listOf("Sunlight, water and soil feed plants and their roots."), s.points)
        assertTrue(OfflineSummarizer.format(s, "en")
            .startsWith("Summary (offline)\n• Sunlight, water and soil feed plants"))
    }

    @Test fun pageRefsSplitValidAndInvalid() {
        // Current value 1 and a page count of 3. "page 2" becomes PageRef(1, 2) and "01-03"
        // becomes PageRef(1, 3), but "page 9" is past 3 and is returned as invalid text.
        val (refs, invalid) = PageRefParser.parse("see page 2, page 9 and 01-03", 1) { 3 }
        assertEquals(listOf(PageRef(1, 2), PageRef(1, 3)), refs)
        assertEquals(listOf("page 9"), invalid)
    }

    @Test fun quizReplyInCodeFenceParses() {
        // The JSON arrives inside a json code fence. The empty option is dropped, and the second
        // question, with one option, is rejected.
        val qs = Quiz.parse("```json\n{\"questions\":[{\"q\":\"2+2?\",\"options\":[\"3\",\"4\",\"\"],\"answer\":7}," +
            "{\"q\":\"bad\",\"options\":[\"only\"]}]}\n```")
        assertEquals(1, qs.size)
        assertEquals(listOf("3", "4"), qs[0].options)
        // Index 1 points at "4", the correct option among those kept.
        assertEquals(1, qs[0].answer)
    }

    @Test fun beamDecodesAHandMadeGrid() {
        val a = floatArrayOf(0f, 10f, 0f); val b = floatArrayOf(0f, 0f, 10f); val blank = floatArrayOf(10f, 0f, 0f)
        // a a | blank | a b: the repeat collapses, the blank splits, and the text comes out reversed
        val grid = floatArrayOf(*a, *a, *blank, *a, *b)
        val dec = CtcDecoder(arrayOf("<b>", "a", "b"), null)
        // Five frames of three scores each, in the alphabet order given above, with index 0 as the
        // blank.
        val hits = dec.beam(CtcDecoder.Logits(grid, 5, 3))
        assertEquals("baa", hits[0].text)
        assertTrue(hits[0].share > 0.9)
        val voted = dec.vote(listOf(listOf(CtcDecoder.Hit("x", 0.8)), emptyList()))
        // One list holds a hit with share 0.8 and the other is empty, so the vote gives 0.8 / 2 =
        // 0.4.
        assertEquals(0.4, voted.single().share, 1e-9)
    }

    private fun stroke(x: Float, y: Float, h: Float) =
        StrokeObj(0, 3f, Tool.Pen, listOf(Pt(x, y), Pt(x + h / 4, y + h / 2), Pt(x, y + h)))

    @Test fun pageReadsTopToBottom() {
        val low1 = stroke(0.1f, 0.48f, 0.05f); val low2 = stroke(0.2f, 0.49f, 0.05f)
        val up = stroke(0.1f, 0.2f, 0.05f); val dot = stroke(0.15f, 0.46f, 0.004f)
        val objs = listOf(TextObj("second", 0.1f, 0.6f), low1, TextObj("  ", 0.1f, 0.1f), up, dot,
            TextObj(" first ", 0.1f, 0.3f), low2)
        // no recognizer is ready, so only the text boxes are read
        assertEquals("first\nsecond", PageReader(ArabicRecognizer(), InkRecognizer()) { emptySet() }.read(objs, 1.5f, "en"))
        val strokes = objs.filterIsInstance<StrokeObj>()
        // up (y 0.2) forms its own line. low1, dot and low2 (y 0.48, 0.46, 0.49) share the next
        // line, ordered by x: 0.1, 0.15, 0.2.
        assertEquals(listOf(listOf(up), listOf(low1, dot, low2)), ArabicRecognizer().lines(strokes, 1.5f, false))
    }
}
