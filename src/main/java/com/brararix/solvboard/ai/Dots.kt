/*
 * Corrects the dot-dependent letters of a recognized Arabic line by looking at the ink itself.
 * marks finds small ink components, groups neighbouring ones into dot clusters, and reports each
 * cluster's dot count and whether it sits above or below the row with the most letter-body ink.
 * align runs a Viterbi pass over the CTC logits to give each label a mean frame. fix maps those
 * frames to image columns and gives each mark to at most one nearby glyph whose base letter has a
 * dot table. It then swaps that label for the letter the table gives for the mark's count and
 * side.
 */
package com.brararix.solvboard.ai

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object Dots {
    private const val BELOW = false
    private const val ABOVE = true

    /**
     * Keys read as (dot count, above) because `to` is left-associative: `1 to BELOW to 'ب'` is
     * Pair(Pair(1, false), 'ب'). One table serves every tooth-shaped base, so a recognized ن with
     * two dots below becomes ي.
     */
    private val teeth: Map<Pair<Int, Boolean>, Char> = mapOf(1 to BELOW to 'ب', 2 to ABOVE to 'ت', 3 to ABOVE to 'ث', 1 to ABOVE to 'ن', 2 to BELOW to 'ي')

    private val jim: Map<Pair<Int, Boolean>, Char> = mapOf(1 to BELOW to 'ج', 1 to ABOVE to 'خ')

    /**
     * Dotted and undotted letters both map to their family's table, so either can be re-dotted;
     * letters absent here are never changed.
     */
    private val families: Map<Char, Map<Pair<Int, Boolean>, Char>> = buildMap {
        "بتثني".forEach { put(it, teeth) }
        "جحخ".forEach { put(it, jim) }
        put('د', mapOf(1 to ABOVE to 'ذ'))
        put('ذ', mapOf(1 to ABOVE to 'ذ'))
        put('ر', mapOf(1 to ABOVE to 'ز'))
        put('ز', mapOf(1 to ABOVE to 'ز'))
        put('س', mapOf(3 to ABOVE to 'ش'))
        put('ش', mapOf(3 to ABOVE to 'ش'))
        put('ص', mapOf(1 to ABOVE to 'ض'))
        put('ض', mapOf(1 to ABOVE to 'ض'))
        put('ط', mapOf(1 to ABOVE to 'ظ'))
        put('ظ', mapOf(1 to ABOVE to 'ظ'))
        put('ع', mapOf(1 to ABOVE to 'غ'))
        put('غ', mapOf(1 to ABOVE to 'غ'))
        put('ف', mapOf(1 to ABOVE to 'ف', 2 to ABOVE to 'ق'))
        put('ق', mapOf(1 to ABOVE to 'ف', 2 to ABOVE to 'ق'))
    }

    /**
     * Used instead of families when tableFor's position test holds; ه with two dots above becomes
     * ة.
     */
    private val finals: Map<Char, Map<Pair<Int, Boolean>, Char>> = mapOf(
        'ه' to mapOf(2 to ABOVE to 'ة'),
        'ة' to mapOf(2 to ABOVE to 'ة'),
        'ى' to mapOf(2 to BELOW to 'ي'),
        'ي' to mapOf(2 to BELOW to 'ي', 1 to BELOW to 'ي'),
    )

    /**
     * x and y are the mean bounding-box centre of the cluster in pixels, and count is between 1
     * and 3. above is true when the centre lies above the baseline row, since image y grows
     * downward.
     */
    class Mark(val x: Float, val y: Float, val count: Int, val above: Boolean)

    fun marks(img: FloatArray, w: Int, h: Int, pen: Float): List<Mark>? {
        // Pixels are labelled when pushed, so each is pushed at most once and the w*h stack cannot
        // overflow.
        val label = IntArray(w * h) { -1 }
        val comps = ArrayList<Comp>()
        val stack = IntArray(w * h)

        for (i in 0 until w * h) {
            // Values below 0.5 are ink; each unlabelled ink pixel starts an 8-connected flood fill
            // that grows the component's bounding box.
            if (img[i] >= 0.5f || label[i] >= 0) continue
            val comp = Comp(i % w, i / w, i % w, i / w, 0)
            comps.add(comp)
            stack[0] = i
            label[i] = comps.size - 1
            var top = 1
            while (top > 0) {
                val p = stack[--top]
                val px = p % w
                val py = p / w
                comp.pixelCount++
                comp.x0 = min(comp.x0, px)
                comp.x1 = max(comp.x1, px)
                comp.y0 = min(comp.y0, py)
                comp.y1 = max(comp.y1, py)
                for (dy in -1..1) for (dx in -1..1) {
                    val nx = px + dx
                    val ny = py + dy
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue
                    val np = ny * w + nx
                    if (img[np] < 0.5f && label[np] < 0) {
                        label[np] = comps.size - 1
                        stack[top++] = np
                    }
                }
            }
        }

        if (comps.isEmpty()) return null
        // Size unit for marks: pen 2 gives 2.5, and it is never below 2.
        val maxDim = max(2f, 1.25f * pen)
        val maxH = comps.maxOf { it.y1 - it.y0 + 1 }
        // With no letter body there is no baseline, so null is returned and fix leaves the labels
        // alone.
        if (comps.all { isMark(maxDim, maxH, it) }) return null

        // Baseline: the row holding the most pixels of letter bodies
        val rowCount = IntArray(h) { y ->
            (0 until w).count { x -> val id = label[y * w + x]; id >= 0 && !isMark(maxDim, maxH, comps[id]) }
        }
        // maxByOrNull keeps the first row on ties, so the topmost of equally dense rows wins.
        val bestRow = (0 until h).maxByOrNull { rowCount[it] } ?: return null

        // Grouping is greedy, left to right: a mark joins the first group holding any near member,
        // and groups are never merged afterwards.
        val markComps = comps.filter { isMark(maxDim, maxH, it) }.sortedBy { it.x0 }
        val groups = ArrayList<MutableList<Comp>>()
        for (c in markComps) {
            val g = groups.firstOrNull { g -> g.any { near(c, it, maxDim) } }
            if (g == null) groups.add(mutableListOf(c)) else g.add(c)
        }

        return groups.mapNotNull { g ->
            val dotCount = g.sumOf { c ->
                val cw = (c.x1 - c.x0 + 1).toFloat()
                val ch = (c.y1 - c.y0 + 1).toFloat()
                // a small blob is one dot, a wide one two joined dots, anything else three
                val dots: Int = when {
                    // With maxDim 2.5, a blob up to 4.25 px each way is one dot, a 10x4 blob is
                    // two since 10 ≥ 7.6, and a 6x6 blob is three.
                    cw <= 1.7f * maxDim && ch <= 1.7f * maxDim -> 1
                    cw >= 1.9f * ch -> 2
                    else -> 3
                }
                dots
            }
            val mcx = g.sumOf { (it.x0 + it.x1) / 2.0 }.toFloat() / g.size
            val mcy = g.sumOf { (it.y0 + it.y1) / 2.0 }.toFloat() / g.size
            val dy = mcy - bestRow
            // Clusters within 0.9*maxDim of the baseline are dropped. Example: baseline 20, maxDim
            // 2.5, centre y 14 gives dy -6, so the cluster is kept as above.
            if (abs(dy) < 0.9f * maxDim) null else Mark(mcx, mcy, min(3, dotCount), dy < 0f)
        }
    }

    private fun near(a: Comp, b: Comp, m: Float): Boolean {
        // Overlapping boxes give negative gaps and always pass.
        if ((a.x0 - b.x1) > 1.3f * m || (b.x0 - a.x1) > 1.3f * m) return false
        return (a.y0 - b.y1) <= 1.6f * m && (b.y0 - a.y1) <= 1.6f * m
    }

    private fun isMark(maxDim: Float, maxH: Int, c: Comp): Boolean {
        val w = c.x1 - c.x0; val nh = c.y1 - c.y0 + 1
        // The tallest component can never be a mark, because nh must be strictly below maxH.
        return max(w + 1, nh).toFloat() <= 3.6f * maxDim && nh.toFloat() <= max(maxH * 0.42f, maxDim * 1.9f) && nh < maxH
    }

    // Best CTC path over the blank-interleaved labels; returns each label's mean frame, -1 if it got none.
    fun align(lg: CtcDecoder.Logits, ids: IntArray): FloatArray? {
        val t = lg.frames; val c = lg.classes
        val len = ids.size
        // Every label needs at least one frame of its own.
        if (len == 0 || t < len) return null
        val n = 2 * len + 1
        // Per-frame log-softmax; the frame maximum is subtracted before exp so large logits do not
        // overflow.
        val logProb = Array(t) { f ->
            var mx = -Float.MAX_VALUE
            for (k in 0 until c) mx = max(mx, lg.data[f * c + k])
            var s = 0.0
            for (k in 0 until c) s += kotlin.math.exp((lg.data[f * c + k] - mx).toDouble())
            val lse = mx + kotlin.math.ln(s)
            DoubleArray(c) { k -> lg.data[f * c + k] - lse.toDouble() }
        }
        // Even states are the blank, class 0, and odd state s is ids[(s-1)/2]; ids [7,9] give
        // blank,7,blank,9,blank.
        fun lab(s: Int) = if (s % 2 == 0) 0 else ids[(s - 1) / 2]

        val dp = Array(t) { DoubleArray(n) { Double.NEGATIVE_INFINITY } }
        val bt = Array(t) { IntArray(n) { -1 } }
        // Only the leading blank or the first label can start a path.
        dp[0][0] = logProb[0][0]; dp[0][1] = logProb[0][lab(1)]
        for (f in 1 until t) {
            for (s in 0 until n) {
                val self = dp[f - 1][s]
                var best = self
                var prev = s
                if (s >= 1 && dp[f - 1][s - 1] > best) { best = dp[f - 1][s - 1]; prev = s - 1 }
                // A blank may be skipped only between different labels; otherwise CTC would
                // collapse a repeated label.
                if (s >= 2 && s % 2 == 1 && lab(s) != lab(s - 2) && dp[f - 1][s - 2] > best) {
                    best = dp[f - 1][s - 2]; prev = s - 2
                }
                if (best == Double.NEGATIVE_INFINITY) continue
                dp[f][s] = best + logProb[f][lab(s)]
                bt[f][s] = prev
            }
        }
        var end = n - 1
        // The path may end on the last label or on the trailing blank, whichever scores higher.
        if (n >= 2 && dp[t - 1][n - 2] > dp[t - 1][n - 1]) end = n - 2
        if (dp[t - 1][end] == Double.NEGATIVE_INFINITY) return null
        val sum = DoubleArray(len); val cnt = IntArray(len)
        var s = end
        // A label held on frames 3, 4 and 5 gets mean frame 4.
        for (f in t - 1 downTo 0) {
            if (s % 2 == 1) { val k = (s - 1) / 2; sum[k] += f; cnt[k]++ }
            if (f > 0) s = bt[f][s]
        }
        return FloatArray(len) { if (cnt[it] == 0) -1f else (sum[it] / cnt[it]).toFloat() }
    }

    fun fix(
        ids: IntArray, lg: CtcDecoder.Logits, img: FloatArray, w: Int, h: Int, pen: Float,
        vocab: Array<String>,
    ): IntArray {
        val list = marks(img, w, h, pen) ?: return ids
        if (list.isEmpty()) return ids
        val fs = align(lg, ids) ?: return ids
        // Frames are centred by +0.5 before scaling: with 50 frames and width 200, frame 4 maps to
        // x 18.
        val len = ids.size
        // Mean frame of each label mapped to an image x coordinate; NaN where the label got no frame.
        val px = FloatArray(len) { if (fs[it] < 0f) Float.NaN else (fs[it] + 0.5f) * w / lg.frames }
        // Base letter of each glyph, taken from the labels; ' ' when the vocab entry is not a single char.
        val cs = CharArray(len) { vocab[ids[it]].singleOrNull() ?: ' ' }
        val maxDim = max(2f, 1.25f * pen)
        // Holds one mark per glyph index. A later mark replaces an earlier one only when it is
        // strictly closer in x.
        val taken = HashMap<Int, Mark>()
        for (m in list) {
            // First glyph whose interval contains the mark
            val exact = ids.indices.firstOrNull { !px[it].isNaN() && dist(m, ids, px, it) == 0f }
            // Nearest glyph that has a dot table
            val here = ids.indices
                .filter { !px[it].isNaN() && tableFor(cs, it) != null }
                .minByOrNull { dist(m, ids, px, it) } ?: continue
            // The mark sits over a glyph without dots and the dotted candidate is too far away
            if (exact != null && exact != here && tableFor(cs, exact) == null &&
                dist(m, ids, px, here) > 1.5f * maxDim) continue
            // Two marks claiming one letter: keep the one nearest the letter's position
            val mine = taken[here]
            if (mine != null && !(abs(m.x - px[here]) < abs(mine.x - px[here]))) continue
            taken[here] = m
        }
        val out = ids.copyOf()
        for ((k, m) in taken) {
            val t = tableFor(cs, k) ?: continue
            // Falls back to the same-side entry with the closest dot count, so two dots above on ج
            // gives خ. If no entry shares the mark's side, the glyph stays unchanged.
            val ch = t[m.count to m.above] ?: t.entries
                .filter { it.key.second == m.above }.minByOrNull { abs(it.key.first - m.count) }?.value
                ?: continue
            // id > 0 keeps out both the blank at index 0 and letters missing from vocab, for which
            // indexOf returns -1.
            val id = vocab.indexOf(ch.toString())
            if (id > 0) out[k] = id
        }
        return out
    }

    /**
     * True for the first label and for any label after one whose base char is ' ', which includes
     * multi-character vocab entries.
     */
    private fun wordEnd(cs: CharArray, i: Int) = i == 0 || cs[i - 1] == ' '
    private fun tableFor(cs: CharArray, i: Int): Map<Pair<Int, Boolean>, Char>? {
        val c = cs[i]
        // at a word end the final-form table takes precedence over the letter families
        val rep = if (wordEnd(cs, i) && c in finals) finals else families
        return rep[c]
    }

    private fun interval(ids: IntArray, fs: FloatArray, i: Int): Pair<Float, Float> {
        var lo = Float.NEGATIVE_INFINITY; var hi = Float.POSITIVE_INFINITY
        // Bounds are midpoints to the nearest positioned neighbours and are open at the ends.
        // Neighbours at 10 and 30 around 18 give [14, 24].
        if (i > 0) for (j in i - 1 downTo 0) if (!fs[j].isNaN()) { lo = (fs[j] + fs[i]) / 2; break }
        if (i + 1 < ids.size) for (j in i + 1 until ids.size) if (!fs[j].isNaN()) { hi = (fs[j] + fs[i]) / 2; break }
        return lo to hi
    }

    private fun dist(m: Mark, ids: IntArray, fs: FloatArray, i: Int): Float {
        val (lo, hi) = interval(ids, fs, i)
        // Zero inside the interval, otherwise the gap to the nearer edge.
        return when { m.x < lo -> lo - m.x; m.x > hi -> m.x - hi; else -> 0f }
    }

    /**
     * Inclusive bounding box of one 8-connected ink component.
     */
    private class Comp(var x0: Int, var y0: Int, var x1: Int, var y1: Int, var pixelCount: Int)
}
