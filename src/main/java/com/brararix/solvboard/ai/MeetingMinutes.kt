/*
 * Holds meeting minutes as mutable lists that are filled in from outside, and renders them as
 * plain text in one of three label languages. toText writes a header with the title, date and
 * attendees, then one block per non-empty list, each block separated by a blank line. Null owners
 * and due dates on action items are printed as placeholder words.
 */
package com.brararix.solvboard.ai

/** Structured meeting minutes extracted from a board session. */
class MeetingMinutes {
    var title: String = ""
    var date: String = ""
    /**
     * Insertion order is kept and is the order of output.
     */
    val attendees = ArrayList<String>()
    val topics = ArrayList<String>()
    val decisions = ArrayList<String>()
    val actions = ArrayList<ActionItem>()
    val openQuestions = ArrayList<String>()

  /**
   * Chooses among the three label strings by lang, with en as the fallback branch.
   */
  private fun s(lang: String, ar: String, fr: String, en: String) =
        when (lang) { "" -> ar; "" -> fr; else -> en }

    /** Export as plain text. */
    fun toText(lang: String): String {
        // Every part is written with appendLine, so each entry ends up on its own line.
        val o = StringBuilder()
        o.appendLine(s(lang, "محضر اجتماع", "Compte rendu de réunion", "Minutes of meeting") +
            (if (title.isNotEmpty()) ": $title" else ""))
        o.appendLine(s(lang, "", "Date", "Date") + ": $date")
        o.appendLine(s(lang, "", "Participants", "Attendees") + ": " +
            if (attendees.isNotEmpty()) attendees.joinToString(if (lang == "") "" else ", ")
            else s(lang, "(غير مذكور)", "(non indiqués)", "(not listed)"))
        // A section is skipped entirely when its list is empty, so no orphan heading or blank line
        // appears.
        fun section(h: String, items: List<String>) {
            if (items.isEmpty()) return
            o.appendLine(); o.appendLine(h)
            items.forEach { o.appendLine(it) }
        }
        section(s(lang, "", "Sujets abordés", "Topics discussed"), topics)
        section(s(lang, "", "Décisions", "Decisions"), decisions)
        // Action items are formatted inline rather than through section because each one joins
        // task, owner, due date and page into one row with "  |  " between the fields.
        if (actions.isNotEmpty()) {
            o.appendLine(); o.appendLine(s(lang, "", "Actions", "Action items"))
            actions.forEach { a ->
                o.appendLine("${a.task}  |  ${s(lang, "", "Responsable", "Owner")}: " +
                    "${a.owner ?: s(lang, "غير محدد", "non assigné", "unassigned")}" +
                    "  |  ${s(lang, "", "", "")}: " +
                    (a.due ?: s(lang, "بدون موعد", "sans date", "no date")) +
                    (if (a.page != null) "  |  ${a.page}" else ""))
            }
        }
        section(s(lang, "أسئلة مفتوحة", "Questions ouvertes", "Open questions"), openQuestions)
        // trimEnd drops the newline left by the last appendLine.
        return o.toString().trimEnd()
    }
}
