/*
 * Produces an extractive summary of mixed Arabic, French and English text entirely offline, and
 * formats it as a localised note. The pipeline runs in order inside summarize: segment units, set
 * formula lines aside verbatim, turn the rest into normalised content tokens, weight them TF-IDF
 * style, and build a cosine similarity graph. A PageRank-style pass over that graph sets
 * centrality, cue and position boosts adjust it, and a greedy Maximal Marginal Relevance loop
 * picks bullets. normalize is shared by tokens, keyword counting and the surface-form lookup, so
 * those stems always line up. No state outlives a call.
 */
package com.brararix.solvboard.ai

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.min

/**
 * Offline extractive summariser for messy, mixed-language text (Arabic,
 * French and English, with formulas kept verbatim).
 *
 * Algorithm:
 *   • segment  → [SentenceSegmenter]
 *   • weigh    → TF-IDF-like salience over normalised content tokens
 *                (strip diacritics, tatweel, AL- articles, light endings)
 *   • rank     → centrality via a fixed TextRank-lite
 *   • diversity→ Maximal Marginal Relevance greedy pick
 *   • emit     → restore original sentence order + keep formula lines
 *
 * Everything is a pure function.
 */
object OfflineSummarizer {

    class Summary(
        /** Extractive bullets, in source order. */
        val points: List<String>,
        /** Formula lines kept verbatim (already deduplicated). */
        val formulas: List<String>,
        /** Top salient terms (display form). */
        val keywords: List<String>,
        /** Total units produced by the segmenter. */
        val sourceSentences: Int
    )

    // --- Regexes compiled once. -------------------------------------------
    private val pageRx = Regex(
        "(?i)^[—\\-=\\s]*(?:page|صفحة|صفحه)?\\s*(\\d{1,2}-\\d{1,2})\\s*[—\\-=\\s]*$"
    )

    /**
     * Lines over 24 characters are rejected before the regex runs, so "— Page 3-4 —" yields "3-4"
     * but prose that merely contains such a range yields null.
     */
    fun pageMarker(line: String): String? =
        if (line.length > 24) null else pageRx.find(line)?.groupValues?.get(1)

    // ---- Token / normalisation -------------------------------------------

    /**
     * Collapse a token to its content stem.
     *
     * Operations (applied in order):
     *   1. Lowercase (Locale.ROOT)
     *   2. Drop Arabic tashkeel and tatweel; unify alef forms, teh marbuta
     *      and alef maqsura
     *   3. Arabic definite article AL- stripped ONCE (before light `s`)
     *   4. Light plural/verb `s` stripped (words ≥ 5 chars)
     *
     * Single-pass by design: no iterative stemming, no Snowball — we
     * only want co-occurrence matching, not morphological precision.
     */
    fun normalize(token: String): String {
        /**
         * Lowercasing happens before the character mapping, so the later `s` strip also catches
         * words that end in a capital S.
         */
        var s = buildString(token.length) {
            val lower = token.lowercase(Locale.ROOT)
            for (ch in lower) {
                when {
                    ch in '\u064B'..'\u0652' -> Unit         // tashkeel
                    ch == '\u0640' -> Unit                   // tatweel
                    ch == '\u0622' || ch == '\u0623' ||      // آأإ
                    ch == '\u0625' -> append('\u0627')       // → ا
                    ch == '\u0629' -> append('\u0647')       // ة → ه
                    ch == '\u0649' -> append('\u064A')       // ى → ي
                    else -> append(ch)
                }
            }
        }
        // Arabic definite article (AL-, WA-AL-, BA-AL-, FA-AL-) — strip once,
        // only from words longer than four characters.
        if (s.length > 4) {
            // When the word starts with و, ب or ف plus the article, indexOf finds the article at
            // 1, so three characters are dropped; a bare article at 0 drops two, and "الكتاب"
            // becomes "كتاب".
            val start = s.indexOf("ال")
            if (start == 0 || s.startsWith("وال") || s.startsWith("بال") ||
                s.startsWith("فال")
            ) s = s.substring(s.indexOf("ال") + 2)
        }
        // Light `s` strip — words ≥ 5 chars, avoid breaking short words.
        if (s.length > 4 && s.endsWith('s') && !s.endsWith("ss")) s = s.dropLast(1)
        /**
         * Example: "notes" (5 chars) becomes "note", while "class" keeps its ending because of the
         * "ss" guard.
         */
        return s
    }

    /** Tokenise into normalised content tokens (script-neutral). */
    fun tokens(s: String): List<String> {
        // The stopword check sees the normalised form, so stopword entries must match stems rather
        // than raw words.
        val words = SentenceSegmenter.words(s)
        return words.map { normalize(it) }.filter { t ->
            t.length > 1 && !Stopwords.isStop(t) &&
            // Drop tokens made only of digits.
            t.any { !it.isDigit() }
        }
    }

    // ---- Formula detection ------------------------------------------------

    /**
     * True when the line should be kept VERBATIM: it looks like maths or a
     * formula. Heuristic by design.
     *
     * A line of at least 3 characters counts as a formula when:
     *   • it contains '=' and has at most two long (> 3 chars) digit-free
     *     words, or
     *   • operators/symbols (= + − × ÷ ^ / * √ ∑ ∫ < > ≤ ≥ ≠ ± ( ) ² ³ π θ)
     *     plus digits make up more than 40% of it and it has at most one
     *     such word.
     */
    fun isFormula(line: String): Boolean {
        if (line.length < 3) return false
        // The set includes ASCII '-' and '/', so dates and ranges count toward the symbol ratio
        // too.
        val ops = line.count { it in "=+−-×÷*/^√∑∫<>≤≥≠±()²³πθ" }
        val digits = line.count { it.isDigit() }
        val words = SentenceSegmenter.words(line).count { it.length > 3 && it.none { c -> c.isDigit() } }
        // "x = y" / "(a+b) = c²" → formula as long as there is little prose.
        return if (line.contains('=')) words <= 2
        else (ops + digits) > line.length * 0.4 && words <= 1
    }

    // ---- The summariser ---------------------------------------------------

    /**
     * Produce an extractive, mixed-language-safe summary. Three phases:
     *
     *   1. Segment into units.
     *   2. TF-IDF-like weighting with heading boost + opening-sentence
     *      boost.
     *   3. TextRank-lite with MMR for anti-redundancy.
     *
     * @param maxPoints  0 = adaptive (≈ 30% of unit count, between
     *                   min(3, units) and 8).
     */
    fun summarize(text: String, maxPoints: Int = 0): Summary {
        // 1. Segment ────────────────────────────────────────────────────
        val allUnits = SentenceSegmenter.units(text)
        // Formulas come from every unit, even those with no content tokens, deduplicated and
        // capped at six in first-seen order.
        val formulas = allUnits.filter { isFormula(it.text) }
            .map { it.text }.distinct().take(6)
        // Units with no content tokens are dropped here, yet sourceSentences still reports
        // allUnits.size.
        val units = allUnits.filter { !isFormula(it.text) && tokens(it.text).isNotEmpty() }
            .take(500)                   // cap work at O(n²) affordable
        // Even with no prose left, the formulas found above are still returned.
        if (units.isEmpty()) return Summary(emptyList(), formulas, emptyList(), allUnits.size)

        // 2. Normalise tokens once — O(n·avgTok) ────────────────────────
        val toks = units.map { tokens(it.text) }

        // 3. Document frequency (IDF denominator) ──────────────────────
        val docN = units.size
        val df = HashMap<String, Int>()
        // distinct makes df count units containing a token, not its occurrences.
        toks.forEach { tt -> tt.distinct().forEach { df[it] = (df[it] ?: 0) + 1 } }

        // 4. TF-IDF per unit (length-normalised TF, log IDF) ────────────
        val vecs = toks.map { tt ->
            val tf = HashMap<String, Double>()
            tt.forEach { tf[it] = (tf[it] ?: 0.0) + 1.0 }
            // Example: a token seen twice in a 4-token unit, with 10 units and df 2, weighs 0.5 ×
            // ln(6) ≈ 0.90; a token present in every unit still keeps ln(2) × tf.
            tf.keys.forEach { tf[it] = (tf[it]!! / tt.size) * ln(1.0 + docN / df[it]!!.toDouble()) }
            tf
        }
        // Euclidean norms are precomputed once so similarity only needs the dot product.
        val norms = DoubleArray(docN) { vecs[it].values.sumOf { v -> v * v }.let(Math::sqrt) }

        // 5. Cosine similarity matrix (symmetric, upper half mirrored) ──
        val sim = Array(docN) { DoubleArray(docN) }
        // The diagonal is never written, so it stays 0 and no unit links to itself.
        for (i in 0 until docN) for (j in i + 1 until docN) {
            val s = similarity(norms, vecs, i, j)
            sim[i][j] = s; sim[j][i] = s
        }

        // 6. TextRank: PageRank on the sim graph — 40 iterations.
        var rank = DoubleArray(docN) { 1.0 / docN }
        // A zero row sum marks a unit that shares no token with any other; it is skipped as a
        // source below.
        val out = DoubleArray(docN) { i -> sim.getOrNull(i)?.sum() ?: 0.0 }
        repeat(40) {
            val nr = DoubleArray(docN)
            for (j in 0 until docN) {
                var acc = 0.0
                for (i in 0 until docN) if (out[i] > 0.0) acc += sim[i][j] / out[i] * rank[i]
                // Damping 0.85 plus a 0.15/N teleport term; a unit nobody points to ends at
                // exactly 0.15/N.
                nr[j] = 0.15 / docN + 0.85 * acc
            }
            rank = nr
        }

        // 7. Position + heading boost. Cue regex catches discourse
        //    markers across AR/FR/EN.
        val score = DoubleArray(docN) { i ->
            var s = rank[i] * docN                 // normalise TextRank scale
            if (units[i].heading) s *= 1.25
            if (units[i].index < 3) s *= 1.15      // opening units
            if (cue.containsMatchIn(units[i].text)) s *= 1.3
            // The boosts stack: a heading among the first three units that also matches a cue
            // scores 1.25 × 1.15 × 1.3 ≈ 1.87 times its rank.
            if (toks[i].size < 2) s *= 0.6         // too few content words
            s
        }

        // 8. Adaptive length + MMR greedy ──────────────────────────────
        val target = if (maxPoints > 0) maxPoints
        else ceil(docN * 0.30).toInt().coerceIn(min(3, docN), 8)

        val picked = mutableListOf<Int>()
        val λ = 0.7                         // weight of salience
        val topScore = score.max()          // scales the redundancy penalty
        // Adaptive example: 12 units gives ceil(3.6) = 4; 2 units gives 1, raised to the floor
        // min(3, 2) = 2; 40 units gives 12, capped at 8.
        while (picked.size < min(target, docN)) {
            var best = -1; var bestV = -Double.MAX_VALUE
            for (i in 0 until docN) {
                if (i in picked) continue
                val maxSim = if (picked.isEmpty()) 0.0 else picked.maxOf { sim[i][it] }
                // Candidates with similarity above 0.85 to any picked unit are never chosen, so
                // the loop can end with fewer points than target.
                if (maxSim > 0.85) continue  // near-duplicate guard
                // The penalty is scaled by the top score so it stays comparable to salience
                // whatever the score range.
                val v = λ * score[i] - 0.3 * maxSim * topScore
                if (v > bestV) { bestV = v; best = i }
            }
            // best stays -1 only when every remaining unit was skipped as a near-duplicate.
            if (best < 0) break; picked += best
        }

        // Picks are made by value but emitted in source order via each unit's segmenter index.
        val points = picked.sortedBy { units[it].index }.map { units[it].text }

        // 9. Top keywords — sum TF-IDF across corpus ──────────────────
        val keywords = HashMap<String, Double>()
        // Keyword weight is the sum of a token's TF-IDF across all units.
        for (v in vecs) for ((tok, w) in v) keywords[tok] = (keywords[tok] ?: 0.0) + w
        // Reverse-lookup display form for each normalised key so the user
        // sees the original word rather than the stemmed internal key.
        // Choose the FIRST surface form seen in the source.
        val surface = HashMap<String, String>()
        for (u in units) for (w in SentenceSegmenter.words(u.text)) {
            val n = normalize(w)
            // Only the first raw word mapping to each stem is kept as its display form.
            if (n !in surface) surface[n] = w
        }
        // With at least four units, drop keywords seen in only one unit.
        val minDf = if (docN >= 4) 2 else 1
        // Elvis binds tighter than >=, so this reads (df ?: 0) >= minDf; with four or more units,
        // single-unit keywords are dropped. A stem with no recorded surface form is shown as the
        // stem itself.
        val topKw = keywords.entries.filter { df[it.key] ?: 0 >= minDf }
            .sortedByDescending { it.value }.take(8)
            .map { surface[it.key] ?: it.key }

        return Summary(points, formulas, topKw, allUnits.size)
    }

    /** True when a sentence carries an importance cue across AR/FR/EN. */
    private val cue = Regex(
        "(?i)\\b(important|key|conclusion|summary|therefore|decided|must|remember|note|définition|donc|retenir)\\b" +
        "|مهم|خلاصه|الخلاصة|نتيجه|النتيجة|تعريف|تذكر|يجب|إذن|اذن"
    )

    /**
     * Dot-product over the smaller vector — O(min(|a|,|b|)) tokens.
     * Cosine = dot / (|a|·|b|).
     */
    private fun similarity(norms: DoubleArray, vecs: List<HashMap<String, Double>>, i: Int, j: Int): Double {
        if (norms[i] == 0.0 || norms[j] == 0.0) return 0.0
        val (small, big) = if (vecs[i].size < vecs[j].size) vecs[i] to vecs[j]
                           else vecs[j] to vecs[i]
        var dot = 0.0
        for ((tok, w) in small) big[tok]?.let { dot += w * it }
        return dot / (norms[i] * norms[j])
    }

    /** Compose the bullets as a note, localised. */
    fun format(s: Summary, lang: String): String = buildString {
        // Any lang other than "ar" or "fr" falls back to English.
        append(if (lang == "ar") "ملخص (بدون إنترنت)"
               else if (lang == "fr") "Résumé (hors ligne)" else "Summary (offline)").append('\n')
        s.points.forEach { append("• $it").append('\n') }
        if (s.formulas.isNotEmpty()) {
            append('\n')
            append(if (lang == "ar") "القوانين" else if (lang == "fr") "Formules clés" else "Key formulas").append('\n')
            s.formulas.forEach { append("  $it").append('\n') }
        }
        if (s.keywords.isNotEmpty()) {
            append('\n')
            append(if (lang == "ar") "كلمات مفتاحية: "
                   else if (lang == "fr") "Mots clés : "
                   else "Key words: ")
            // Arabic lists use the Arabic comma U+060C.
            append(s.keywords.joinToString(if (lang == "ar") "\u060C " else ", "))
            append('\n')
        }
    }.trimEnd()
}
