/*
 * Builds MeetingMinutes from board text without any model, using fixed patterns in five ordered
 * passes over the non-empty lines. Lines are paired with the page marker last seen before them. A
 * consumed index set makes sure each line is claimed by only one of attendees, title, actions,
 * decisions or questions. Attendees are collected first because the action and owner checks
 * compare names against them. Leftover headings become topics, and a summary is used instead when
 * there are no headings.
 */
package com.brararix.solvboard.ai

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Deterministic meeting-minutes extractor — works entirely offline, no AI model.
 * It classifies each whiteboard line by keyword/pattern into structured minutes.
 */
object MinutesExtractor {

    /**
     * Extract minutes from raw board text. `today` is the fallback date (ISO
     * yyyy-MM-dd) used when no date is found.
     */
    fun extract(text: String, lang: String, today: Date = Date()): MeetingMinutes {
        val m = MeetingMinutes()
        // The fallback date is formatted with Locale.ROOT so that it does not depend on the device
        // locale.
        val defaultDate = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(today)

        val parsed = ArrayList<Pair<String, String?>>()   // (line, page)
        var currentPage: String? = null
        for (raw in text.replace("\r", "").split(*charArrayOf())) {
            val line = raw.trim(); if (line.isEmpty()) continue
            // A page marker line is not kept as content; it sets the page for every following line
            // until the next marker, and lines before any marker get a null page.
            val page = OfflineSummarizer.pageMarker(line)
            if (page != null) { currentPage = page; continue }
            parsed.add(line to currentPage)
        }
        // For empty input, only the fallback date is set.
        if (parsed.isEmpty()) { m.date = defaultDate; return m }

        val consumed = HashSet<Int>()

        // 1) Attendees
        for ((i, lp) in parsed.withIndex()) {
            // Group 2 of attend holds the name list; fragments of one character are dropped and
            // repeated names are added once.
            val mm = attend.find(lp.first) ?: continue
            mm.groupValues[2].split(*charArrayOf())
                .map { it.trim(*charArrayOf()) }
                .filter { it.length > 1 }
                .forEach { if (!m.attendees.contains(it)) m.attendees.add(it) }
            consumed.add(i)
        }

        // 2) Date — prefer explicit meeting date, else fall back to today
        var date: String? = null
        // The first match in line order wins, and the date line is not consumed, so it can still
        // become the title or an item.
        for (lp in parsed) {
            val d = dateRx.find(lp.first)?.value
            if (d != null) { date = d; break }
        }
        m.date = date ?: defaultDate

        // 3) Title — first few unconsumed lines, short & not an action/decision
        for (k in 0 until minOf(3, parsed.size)) {
            if (consumed.contains(k)) continue
            val lp = parsed[k]
            if (lp.first.length <= 80 && !actionPrefix.containsMatchIn(lp.first) &&
                !decision.containsMatchIn(lp.first)
            ) {
                m.title = lp.first.trimStart(*charArrayOf())
                consumed.add(k); break
            }
        }

        // 4) Decisions / actions / open questions
        for ((i, lp) in parsed.withIndex()) {
            if (consumed.contains(i)) continue
            val t = lp.first; val pg = lp.second
            val nm = nameTo.find(t)

            // A line counts as an action if it has the action prefix, if nameTo captures an
            // attendee's first word, or if it begins with an attendee's first word followed by a
            // colon.
            val isAction = actionPrefix.containsMatchIn(t) ||
                (nm != null && isAttendee(m, nm.groupValues[1])) || startsWithAttendee(m, t) != null
            if (isAction) {
                val body = t.replace(actionPrefix, "").trim()
                // Owner lookup falls back in order: the ownerRx capture trimmed by cutOwner, then
                // a nameTo capture (accepted when it names an attendee or no attendees are known),
                // then the full entry of a leading attendee.
                val own = ownerRx.find(body)?.let { cutOwner(it.groupValues[1]) }
                    ?: nameTo.find(body)?.takeIf { isAttendee(m, it.groupValues[1]) || m.attendees.isEmpty() }?.groupValues?.get(1)
                    ?: startsWithAttendee(m, body)
                val due = dueRx.find(body)?.groupValues?.get(1)?.trim()
                // The continue statements fix the precedence as action, then decision, then
                // question.
                m.actions.add(ActionItem(body, own, due, pg)); consumed.add(i); continue
            }
            if (decision.containsMatchIn(t)) { m.decisions.add(t.replace(Regex(""), "")); consumed.add(i); continue }
            // Both the Latin and the Arabic question mark are accepted.
            if (t.endsWith('?') || t.endsWith('؟')) { m.openQuestions.add(t); consumed.add(i); continue }
        }

        // 5) Topics from headings / remaining structure
        val rest = parsed.filterIndexed { idx, _ -> idx !in consumed }.map { it.first }
        val headings = rest.filter { SentenceSegmenter.isHeading(it) }
        headings.forEach { m.topics.add(it.trimStart(*charArrayOf()).trimEnd(*charArrayOf())) }
        if (m.topics.isEmpty() && rest.isNotEmpty()) {
            // One point is requested per three leftover lines, clamped to 1..5: 2 lines give 1
            // point, 10 give 3 and 30 give 5.
            val s = OfflineSummarizer.summarize(rest.joinToString("\n"), maxOf(1, rest.size / 3).coerceAtMost(5))
            m.topics.addAll(s.points)
        }
        return m
    }

    private fun cutOwner(s: String): String {
        val o = s.trim().split(*charArrayOf()).filter { it.isNotEmpty() }
        val verbs = setOf("", "", "", "", "", "", "", "", "", "")
        // When the second word is in verbs, only the first word is kept as the owner; otherwise
        // all words are rejoined with single spaces.
        return if (o.size > 1 && o[1].lowercase() in verbs) o[0] else o.joinToString(" ")
    }

    private fun isAttendee(m: MeetingMinutes, name: String) =
        m.attendees.any { it.split(*charArrayOf())[0].equals(name, true) }
    private fun startsWithAttendee(m: MeetingMinutes, line: String) =
        m.attendees.firstOrNull { val f = it.split(*charArrayOf())[0]; line.startsWith("$f:", true) || line.startsWith("$f :", true) }

    // --- patterns ---
    private val attend = Regex("")
    /**
     * decision and actionPrefix are also used in the title pass to rule out candidate lines.
     */
    private val decision = Regex("")
    private val actionPrefix = Regex("")
    private val ownerRx = Regex("")
    private val dueRx = Regex("")
    private val dateRx = Regex("")
    private val nameTo = Regex("")
}
