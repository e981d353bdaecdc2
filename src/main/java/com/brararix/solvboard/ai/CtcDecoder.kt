/*
 * Decodes a time-by-label score grid from a CTC model into ranked text guesses with prefix beam
 * search, and optionally adds a weighted bigram score whenever a new label follows another. Logits
 * are normalized frame by frame, each kept prefix is extended by the most likely labels, and the
 * beam is pruned to beamWidth after every frame. At the end, label-id strings are mapped to text
 * with toText, merged by text and turned into shares of the total. vote then averages shares
 * across several runs, and the companion parsers build the vocab and bigram inputs from JSON.
 */
package com.brararix.solvboard.ai

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * Prefix beam search decoder for a CTC head (label 0 is the blank), with
 * optional bigram language-model rescoring.
 */
class CtcDecoder(
    val vocab: Array<String>,                          // 0 = blank
    private val bigram: Map<Int, Double>?,             // id_a * 1000 + id_b -> log P
    private val lmDefault: Double = -4.3,
) {

    /**
     * Scores are stored row-major, so frame t, label c is data[t * classes + c], and data must
     * hold at least frames·classes values.
     */
    class Logits(val data: FloatArray, val frames: Int, val classes: Int)

    /** A decoded string, its share of the probability mass, and the label ids it came from. */
    class Hit(val text: String, val share: Double, val ids: String = "")

    /**
     * Adds two log-probabilities without leaving log space: logAdd(ln 0.5, ln 0.5) = ln 0.5 + ln 2
     * = 0.
     */
    private fun logAdd(a: Double, b: Double): Double {
        if (a == Double.NEGATIVE_INFINITY) return b
        if (b == Double.NEGATIVE_INFINITY) return a
        return max(a, b) + ln(1 + exp(-abs(a - b)))
    }

    /**
     * @param lmWeight α in score + α·logP(last|prev); 0 disables rescoring.
     * @param keep     how many distinct strings to return (shares are normalized over all decoded strings).
     */
    fun beam(
        lg: Logits,
        beamWidth: Int = 12,
        lmWeight: Double = 0.3,
        keep: Int = 5
    ): List<Hit> {
        // The [blank, label] log-probability pair of a prefix, created filled with init.
        fun slot(
            target: HashMap<String, DoubleArray>,
            init: Double,
            ids: String
        ): DoubleArray = target.getOrPut(ids) { doubleArrayOf(init, init) }

        val T = lg.frames
        val C = lg.classes
        val lp = lg.data
        // Each prefix maps to [log P ending in blank, log P ending in a label].
        var beam = HashMap<String, DoubleArray>().apply { put("", doubleArrayOf(0.0, Double.NEGATIVE_INFINITY)) }
        // Only the best few labels per frame are tried, for example 36 when beamWidth is 12, but
        // never more than C.
        val topK = min(beamWidth * 3, C)
        val row = DoubleArray(C)

        for (t in 0 until T) {
            // log-softmax
            var mx = -Double.MAX_VALUE
            // Subtracting the frame maximum keeps exp from overflowing. Raw logits become
            // log-probabilities that sum to one over the frame.
            for (c in 0 until C) mx = max(mx, lp[t * C + c].toDouble())
            var s = 0.0
            for (c in 0 until C) s += exp(lp[t * C + c] - mx)
            val lse = mx + ln(s)
            for (c in 0 until C) row[c] = lp[t * C + c] - lse
            val order = (0 until C).sortedByDescending { row[it] }

            // A confident blank only moves each prefix's mass onto the blank state.
            if (order[0] == 0 && row[0] > -1e-4) {
                // A blank above -1e-4 holds nearly all of the frame's mass, so prefixes are not
                // extended. Clearing the label state makes a following repeat of the last label
                // count as a new character.
                for (ids in beam.keys.toList()) {
                    val h = beam[ids]!!
                    beam[ids] = doubleArrayOf(logAdd(h[0], h[1]), Double.NEGATIVE_INFINITY)
                }
                continue
            }

            val next = HashMap<String, DoubleArray>()
            for ((ids, h) in beam) {
                val pb = h[0]
                val pnb = h[1]
                val score = logAdd(pb, pnb)
                for (k in 0 until topK) {
                    val c = order[k]
                    val p = row[c]
                    // Labels are visited in descending order, so once one falls below -14 (about
                    // 8e-7 probability) every later one does too.
                    if (p < -14.0) break
                    if (c == 0) {
                        slot(next, Double.NEGATIVE_INFINITY, ids)[0] = logAdd(slot(next, Double.NEGATIVE_INFINITY, ids)[0], score + p)
                    } else {
                        val lastId = ids.lastOrNull()?.code ?: -1
                        // A repeat of the last label starts a new character only from the blank
                        // state. From the label state it collapses into the same prefix: "a a"
                        // stays "a", while "a blank a" gives "aa".
                        if (ids.isNotEmpty() && lastId == c) {
                            slot(next, Double.NEGATIVE_INFINITY, ids + c.toChar())[1] =
                                logAdd(slot(next, Double.NEGATIVE_INFINITY, ids + c.toChar())[1], pb + p)
                            slot(next, Double.NEGATIVE_INFINITY, ids)[1] =
                                logAdd(slot(next, Double.NEGATIVE_INFINITY, ids)[1], pnb + p)
                        } else {
                            // The bigram bonus applies only when a new character follows an
                            // existing one. Pairs not in the map use lmDefault, and the packed key
                            // needs ids below 1000.
                            val lm = if (bigram != null && ids.isNotEmpty())
                                (bigram[lastId * 1000 + c] ?: lmDefault) * lmWeight else 0.0
                            slot(next, Double.NEGATIVE_INFINITY, ids + c.toChar())[1] =
                                logAdd(slot(next, Double.NEGATIVE_INFINITY, ids + c.toChar())[1], score + p + lm)
                        }
                    }
                }
            }
            // Pruning keeps the beamWidth prefixes with the highest total of blank and label mass.
            beam = HashMap(
                next.entries.sortedByDescending { logAdd(it.value[0], it.value[1]) }
                    .take(beamWidth).associate { it.key to it.value }
            )
        }

        // Aggregate candidate IDs by text; keep the best-scoring id per text.
        val byText = HashMap<String, Double>()
        // Different id strings can give the same text once control tokens are dropped and spaces
        // collapsed. Their masses are summed in byText, and bestIds remembers the single strongest
        // id string for each text.
        val bestIds = HashMap<String, Pair<String, Double>>()
        for ((ids, h) in beam) {
            val text = toText(ids)
            if (text.isEmpty()) continue
            val sc = logAdd(h[0], h[1])
            byText[text] = byText[text]?.let { logAdd(it, sc) } ?: sc
            val prev = bestIds[text]
            if (prev == null || prev.second < sc) bestIds[text] = ids to sc
        }
        if (byText.isEmpty()) return emptyList()
        // Shares are a softmax over every distinct text before take(keep): scores ln 0.6 and ln
        // 0.2 give 0.75 and 0.25.
        val z = byText.values.max()
        val norm = byText.values.sumOf { exp(it - z) }
        return byText.entries.sortedByDescending { it.value }.take(keep).map {
            // bestIds is filled in the same loop as byText, so it has an entry for every text key.
            Hit(it.key, exp(it.value - z) / norm, bestIds[it.key]!!.first)
        }
    }

    /** Text of the CTC label ids without "<...>" control tokens, reversed, with whitespace collapsed. */
    fun toText(ids: String): String {
        val sb = StringBuilder()
        for (ch in ids) {
            // Each char's code is a label id, and it indexes vocab directly.
            val tok = vocab[ch.code]
            if (tok.startsWith("<") && tok.endsWith(">")) continue
            sb.append(tok)
        }
        // The whole joined string is reversed character by character: tokens "ab", "c" give "cba".
        return Regex("""\s+""").replace(sb.toString().reversed(), " ").trim()
    }

    /** Merge per-variant results into sum(share) / number of variants, ordered high->low. */
    fun vote(perVariant: List<List<Hit>>): List<Hit> {
        val sum = HashMap<String, Double>()
        var nValid = 0
        for (one in perVariant) {
            if (one.isEmpty()) continue
            nValid++
            for (h in one) sum[h.text] = (sum[h.text] ?: 0.0) + h.share
        }
        // Averages divide by every variant, empty ones included. A text at 0.8 in one of two
        // variants, with the other empty, scores 0.4. Merged hits carry no ids.
        if (nValid == 0) return emptyList()
        return sum.entries.sortedByDescending { it.value }
            .map { Hit(it.key, it.value / perVariant.size) }
    }

    companion object {
        fun parseVocab(json: String): Array<String> {
            val a = JSONArray(json)
            return Array(a.length()) { a.getString(it) }
        }

        /**
         * Keys have the form "a,b" and are packed as a·1000 + b. The returned default is -4.3 when
         * the JSON has none, and the pair matches the constructor's bigram and lmDefault.
         */
        fun parseBigram(json: String): Pair<Map<Int, Double>, Double> {
            val r = JSONObject(json)
            val def = r.optDouble("default", -4.3)
            val b = r.getJSONObject("bigrams")
            val map = HashMap<Int, Double>(b.length() * 2)
            for (k in b.keys()) {
                val parts = k.split(',')
                map[parts[0].toInt() * 1000 + parts[1].toInt()] = b.getDouble(k)
            }
            return map to def
        }
    }
}
