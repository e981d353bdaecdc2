/*
 * Maps a typed word straight to a board tool or local-tool id, and also offers completions and
 * near-miss corrections for it. Every lookup runs both the input and each alias through norm, then
 * compares the results. commands() builds validated BoardCommand lists, and tool() reports the
 * three local-tool ids that commands() leaves out. suggest() finds aliases that extend a prefix,
 * while similar() ranks aliases by edit distance. Lookups go through the entries in the order of
 * `all`, so that order settles ties.
 */
package com.brararix.solvboard.ai

import java.util.Locale

/**
 * Deterministic fast path: a typed word/shortcut maps straight to a command (or
 * local tool). Aliases are tight and unambiguous, so only explicit intent matches
 * fire. Arabic & French variants are included.
 */
object Shortcuts {

    /**
     * Trims the text and lowercases it with Locale.ROOT, so the result does not depend on the
     * device locale. It folds the Arabic hamza forms of alef to a bare alef and ta marbuta to ha,
     * then collapses any run of whitespace to one space. For example, "  Set   Square " becomes
     * "set square".
     */
    private fun norm(s: String) = s.trim().lowercase(Locale.ROOT)
        .replace("أ", "ا").replace("إ", "ا").replace("ة", "ه")
        .replace(Regex("\\s+"), " ")

    /**
     * Aliases are stored raw and normalised on every lookup, so they may keep their accents and
     * Arabic spelling here.
     */
    class Entry(val id: String, val aliases: List<String>)

    // board-tool shortcuts
    val all = listOf(
        Entry("calculator", listOf("calc", "cal", "calculator", "حاسبة", "الحاسبة", "calculatrice")),
        Entry("ruler", listOf("ruler", "rul", "مسطرة", "المسطرة", "règle", "regle")),
        Entry("protractor", listOf("prot", "protractor", "منقلة", "المنقلة", "rapporteur")),
        Entry("setsquare", listOf("sq", "setsquare", "set square", "مثلث", "ضلع", "équerre", "equerre")),
        Entry("compass", listOf("comp", "compass", "فرجار", "الفرجار", "compas")),
        Entry("timer", listOf("timer", "tm", "مؤقت", "تايمر", "minuteur")),
        Entry("picker", listOf("pick", "picker", "عشوائي", "اختار", "tirage")),
        Entry("spotlight", listOf("spot", "spotlight", "كشاف", "projecteur")),
        Entry("curtain", listOf("cur", "curtain", "ستارة", "rideau")),
        Entry("periodic", listOf("pt", "periodic", "الجدول", "جدول دوري", "tableau")),
        Entry("new_page", listOf("new", "np", "جديدة", "صفحة جديدة", "nouvelle")),
        Entry("next_page", listOf("next", "n", "التالية", "التالي", "suivante")),
        Entry("prev_page", listOf("prev", "p", "السابقة", "السابق", "précédente", "precedente")),
        Entry("pen", listOf("pen", "قلم", "stylo")),
        Entry("eraser", listOf("er", "eraser", "ممحاة", "ممحا", "gomme")),
        Entry("highlighter", listOf("hl", "highlighter", "هايلايت", "تظليل", "surligneur")),
        Entry("laser", listOf("laser", "ليزر")),
        Entry("select", listOf("sel", "select", "تحديد", "sélection", "selection")),
        Entry("smartpen_on", listOf("smart", "smartpen", "ذكي", "القلم الذكي", "intelligent")),
        // LOCAL tools (resolved in the app)
        Entry("read", listOf("read", "rd", "اقرأ", "قراءة", "lire")),
        Entry("summary", listOf("sum", "summary", "ملخص", "تلخيص", "résumé", "resume")),
        Entry("minutes", listOf("min", "minutes", "محضر", "compte rendu", "cr")),
    )

    /** the id this exact token maps to, or null. */
    fun id(message: String): String? {
        val m = norm(message)
        if (m.isEmpty()) return null
        // Only the whole normalised message can match, so "calc please" gives null. If an alias
        // appeared under two entries, the one listed first would win.
        return all.firstOrNull { e -> e.aliases.any { norm(it) == m } }?.id
    }

    /**
     * If the message maps to command id(s), return them; else empty. Most ids map
     * to one command; special control ids synthesize their params — smartpen's
     * language ("smartpen arabe") and nothing else.
     */
    fun commands(message: String): List<BoardCommand> {
        // Splits on single spaces, which is enough because norm has already collapsed all
        // whitespace.
        val parts = norm(message).split(' ').filter { it.isNotEmpty() }
        // "smartpen <lang|off>" — set the language, or stop
        if (parts.size == 2 && id(parts[0]) == "smartpen_on") {
            when (val w = parts[1]) {
                in setOf("off", "اقفل", "وقف", "stop") ->
                    return listOf(BoardCommand(doing = "smartpen_off"))
                else -> {
                    val lang = when (w) {
                        "انجليزي", "english", "anglais", "en" -> "en"
                        "francais", "français", "french", "fr", "فرنسي" -> "fr"
                        "ar", "عربي", "arabe" -> "ar"
                        else -> null
                    }
                    // If the second word is not a known language, control falls through to the
                    // whole-message lookup below. That lookup finds no two-word alias like "smart
                    // xyz", so the result is empty.
                    if (lang != null) {
                        return listOf(BoardCommand(doing = "smartpen_on", lang = lang))
                    }
                }
            }
        }
        // Anything other than the smartpen pair resolves only as one exact alias. listOfNotNull
        // turns a null from validate into an empty list.
        val i = id(message) ?: return emptyList()
        if (i in setOf("read", "summary", "minutes")) return emptyList() // local tools
        return listOfNotNull(AssistantCommands.validate(BoardCommand(doing = i)))
    }

    // handled locally in the app (not as board commands)
    fun tool(message: String): String? =
        id(message)?.takeIf { it in setOf("read", "summary", "minutes") }

    /**
     * Autocomplete: if the typed text is the START of a known shortcut, return the
     * best completion(s) as (id, fullShortcut) pairs — so tapping fills the box.
     * Exact matches are excluded (those resolve instantly, nothing to complete).
     */
    fun suggest(typed: String, max: Int = 5): List<Pair<String, String>> {
        val t = norm(typed)
        // one Arabic letter is enough to suggest; Latin text needs at least two
        val hasArabic = t.any { it.code in 0x600..0x6FF }
        if (t.length < (if (hasArabic) 1 else 2) || t.contains("  ")) return emptyList()
        val out = ArrayList<Pair<String, String>>()
        for (e in all) {
            // For each entry, keeps the shortest alias that extends the typed text without
            // equalling it. The alias is returned in its raw, accented form. For example, "ca"
            // matches "calc", "cal" and "calculator", and "cal" wins.
            val best = e.aliases.filter { al -> norm(al).startsWith(t) && norm(al) != t }
                .minByOrNull { al -> al.length }
            if (best != null) out.add(e.id to best)
        }
        // Results follow the order of `all`, not match quality, and at most max are returned.
        return out.take(max)
    }

    /**
     * "Did you mean…" — fuzzy matches for a misspelled shortcut (edit distance ≤3,
     * with a boost for prefix overlap), distinct from [suggest] which completes.
     * "rulr"→ruler. Returns (id, closest-alias) pairs, best first.
     */
    fun similar(typed: String, max: Int = 6): List<Pair<String, String>> {
        val t = norm(typed)
        if (t.length !in 3..20 || t.contains(' ')) return emptyList() // single word only
        val scored = ArrayList<Triple<String, String, Double>>() // id, alias, score
        for (e in all) {
            var bestScore = 0.0
            var bestAlias: String? = null
            for (al in e.aliases) {
                val a = norm(al)
                // Aliases shorter than three characters are never offered as corrections.
                if (a.length < 3 || a == t) continue // exact matches resolve directly
                val d = dist(t, a)
                // normalized similarity + boost for prefix overlap
                val sim = 1.0 - d.toDouble() / maxOf(t.length, a.length)
                val prefix = a.startsWith(t) || t.startsWith(a)
                // If one string is a prefix of the other, the score is raised to at least 0.8.
                val score = if (prefix) maxOf(sim, 0.8) else sim
                // The strict > keeps the earliest alias when scores tie.
                if (d <= 3 && score >= 0.5 && score > bestScore) {
                    bestScore = score; bestAlias = al
                }
            }
            if (bestAlias != null) scored.add(Triple(e.id, bestAlias, bestScore))
        }
        // sortedByDescending is stable, so entries with equal scores keep their order in `all`.
        return scored.sortedByDescending { it.third }.take(max).map { it.first to it.second }
    }

    /**
     * Restricted Damerau edit distance: insert, delete and substitute each cost 1, and so does
     * swapping two adjacent characters. For example, "clac" against "calc" is 1.
     */
    private fun dist(a: String, b: String): Int {
        val dp = Array(a.length + 1) { IntArray(b.length + 1) }
        // An i-character prefix needs i deletions to reach the empty string, which seeds the first
        // column and row.
        for (i in 0..a.length) dp[i][0] = i
        for (j in 0..b.length) dp[0][j] = j
        for (i in 1..a.length) for (j in 1..b.length) {
            val c = if (a[i - 1] == b[j - 1]) 0 else 1
            dp[i][j] = minOf(dp[i - 1][j] + 1, dp[i][j - 1] + 1, dp[i - 1][j - 1] + c)
            // transposition (Damerau)
            if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1])
                dp[i][j] = minOf(dp[i][j], dp[i - 2][j - 2] + 1)
        }
        return dp[a.length][b.length]
    }
}
