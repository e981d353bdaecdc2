/*
 * Exposes the private "solvboard" SharedPreferences as typed properties. Each getter reads one key
 * with a default, and each setter writes that key through apply(), so later reads see the new
 * value at once while the disk write happens in the background. Several stored key names differ
 * from the property names, and they must stay fixed, or saved values silently fall back to their
 * defaults. Pen slots hold composite text, and installId is generated on first use; everything
 * else is a single primitive or string.
 */
package com.brararix.solvboard

import android.content.Context
import android.content.SharedPreferences
import com.brararix.solvboard.model.Background

class Prefs(ctx: Context) {
    /**
     * The file is opened by name, so every Prefs instance in the process reads and writes the same
     * values.
     */
    private val sp =
        ctx.getSharedPreferences("solvboard", Context.MODE_PRIVATE)

    /** App language: "fr", "en" or "ar"; falls back to the device language when unset. */
    var lang: String
        get() = sp.getString("lang", null)
            ?: when {
                // Example: a device set to German falls through to "ar". The fallback is computed
                // on each read and is stored only once lang is set.
                java.util.Locale.getDefault().language == "fr" -> "fr"
                java.util.Locale.getDefault().language == "en" -> "en"
                else -> "ar"
            }
        set(v) {
            sp.edit().putString("lang", v).apply()
        }

    /** Size in mm of the hand eraser. */
    var handEraserMm: Int
        get() = sp.getInt("handMm", 40) // default 4 cm
        set(v) {
            sp.edit().putInt("handMm", v).apply()
        }

    /** Size of the eraser in mm. */
    var eraserMm: Int
        get() = sp.getInt("eraserMm", 14)
        set(v) {
            sp.edit().putInt("eraserMm", v).apply()
        }

    /** Measured screen diagonal in inches (0 = not set). */
    var screenInches: Int
        get() = sp.getInt("inches", 0)
        set(v) {
            sp.edit().putInt("inches", v).apply()
        }

    /** Global UI scale in %. */
    var uiScalePct: Int
        get() = sp.getInt("uiPct", 0) // 0 = auto
        set(v) {
            // Stored under "uiPct"; writing 0 sets the scale back to the auto case.
            sp.edit().putInt("uiPct", v).apply()
        }

    /** Remember that we already asked the screen size (so we don't ask every launch). */
    var askedSize: Boolean
        get() = sp.getBoolean("askedSize", false)
        set(v) {
            sp.edit().putBoolean("askedSize", v).apply()
        }

    /** Active tool. */
    var tool: Int
        get() = sp.getInt("tool", 0)
        set(v) {
            sp.edit().putInt("tool", v).apply()
        }

    /**
     * Stored under "last"; writing null removes the entry, so the getter returns null again.
     */
    var lastNote: String?
        get() = sp.getString("last", null)
        set(v) {
            sp.edit().putString("last", v).apply()
        }

    /** Current board background; Greenboard when unset or unknown. */
    var background: Background
        get() = try {
            // Values are saved by the enum constant's name, not its position. A stored name that
            // matches no Background constant, such as a constant renamed after it was saved, makes
            // valueOf throw, and the catch then returns Greenboard.
            Background.valueOf(
                sp.getString("bg", Background.Greenboard.name)!!
            )
        } catch (e: Throwable) {
            Background.Greenboard
        }
        set(v) {
            sp.edit().putString("bg", v.name).apply()
        }

    /** Saved pen slots ("color,width"). Returns null when empty. */
    fun pen(i: Int): Pair<Int, Float>? {
        // Slot i that was never saved yields null here, before any parsing.
        val s = sp.getString("pen$i", null) ?: return null
        // Example: setPen(2, -65536, 4.5f) stores "-65536,4.5", which splits into "-65536" and
        // "4.5" and reads back as -65536 to 4.5f.
        val p = s.split(',')
        return try {
            // A missing part or a part that is not a number throws, and the catch turns that into
            // null, so a malformed slot reads like an empty one.
            p[0].toInt() to p[1].toFloat()
        } catch (e: Throwable) {
            null
        }
    }

    fun setPen(i: Int, color: Int, width: Float) {
        // The text format here must match the parse in pen(). Float's text form always uses a dot,
        // so the comma stays an unambiguous separator.
        sp.edit().putString("pen$i", "$color,$width").apply()
    }

    /** Anonymous usage analytics, on by default. */
    var telemetry: Boolean
        get() = sp.getBoolean("telemetry", true)
        set(v) {
            sp.edit().putBoolean("telemetry", v).apply()
        }

    /** A stable random identifier for this install. */
    val installId: String
        get() {
            // Every read after the first returns the saved ID unchanged.
            sp.getString("install", null)?.let { return it }
            // An ID is created only when none is stored: a random UUID with its hyphens removed,
            // leaving 32 hex characters.
            val id = java.util.UUID.randomUUID().toString().replace("-", "")
            // Saving the ID at once keeps it the same on later reads and across launches.
            sp.edit().putString("install", id).apply()
            return id
        }

    /** Hold-to-shape snap enabled. */
    var holdSnap: Boolean
        get() = sp.getBoolean("holdSnap", true)
        set(v) {
            sp.edit().putBoolean("holdSnap", v).apply()
        }

    /** Whether lessons are recorded. */
    var recordLesson: Boolean
        get() = sp.getBoolean("recordLesson", true)
        set(v) {
            sp.edit().putBoolean("recordLesson", v).apply()
        }

    // ── Smart-handwriting settings ──
    // Smart-handwriting language, "ar" by default.
    var smartLang: String
        get() = sp.getString("smartLang", "ar") ?: "ar"
        set(v) {
            sp.edit().putString("smartLang", v).apply()
        }

    var arabicFast: Boolean
        get() = sp.getBoolean("arabicFast", true)
        set(v) {
            sp.edit().putBoolean("arabicFast", v).apply()
        }

    // Smart-handwriting text size.
    var smartSize: Float
        get() = sp.getFloat("smartSize", 60f)
        set(v) {
            sp.edit().putFloat("smartSize", v).apply()
        }

    // Wait setting before converting handwriting.
    var smartWait: Int
        get() = sp.getInt("smartWait", 1)
        set(v) {
            sp.edit().putInt("smartWait", v).apply()
        }

    // ── Feature toggles ──
    /** Finger zoom enabled. */
    var fingerZoom: Boolean
        get() = sp.getBoolean("fingerZoom", true)
        set(v) {
            sp.edit().putBoolean("fingerZoom", v).apply()
        }

    // Math solver: pen mode + degrees (both on by default).
    var mathPen: Boolean
        get() = sp.getBoolean("mathPen", true)
        set(v) {
            sp.edit().putBoolean("mathPen", v).apply()
        }

    var mathDegrees: Boolean
        get() = sp.getBoolean("mathDegrees", true)
        set(v) {
            sp.edit().putBoolean("mathDegrees", v).apply()
        }

    /**
     * Unlike most toggles in this class, this one is off when unset.
     */
    var autoShapes: Boolean
        get() = sp.getBoolean("autoShapes", false)
        set(v) {
            sp.edit().putBoolean("autoShapes", v).apply()
        }

    // Saved student names for the picker.
    var studentNames: String
        get() = sp.getString("names", "") ?: ""
        set(v) {
            // Stored under "names" as the picker's whole text as typed; the picker's TextWatcher
            // overwrites it on every edit.
            sp.edit().putString("names", v).apply()
        }

    // Recently used pen colors.
    var recentColors: String
        get() = sp.getString("recentColors", "") ?: ""
        set(v) {
            sp.edit().putString("recentColors", v).apply()
        }

    // Floating bubble.
    var bubble: Boolean
        get() = sp.getBoolean("bubble", true)
        set(v) {
            sp.edit().putBoolean("bubble", v).apply()
        }

    // Which side edges show the bubble ("both" by default).
    var bubbleSides: String
        get() = sp.getString("bubbleSides", "both") ?: "both"
        set(v) {
            sp.edit().putString("bubbleSides", v).apply()
        }

    // Saved bubble Y lock (-1 = unset).
    var bubbleLY: Int
        get() = sp.getInt("bubbleLY", -1)
        set(v) {
            sp.edit().putInt("bubbleLY", v).apply()
        }

    // Last bubble position (-1 = unset).
    var bubbleX: Int
        get() = sp.getInt("bubbleX", -1)
        set(v) {
            // -1 marks that no position is saved, so a real coordinate of -1 would read back as
            // unset; bubbleY and bubbleLY follow the same rule.
            sp.edit().putInt("bubbleX", v).apply()
        }

    var bubbleY: Int
        get() = sp.getInt("bubbleY", -1)
        set(v) {
            sp.edit().putInt("bubbleY", v).apply()
        }

    // Live follow enabled.
    var liveFollow: Boolean
        get() = sp.getBoolean("liveFollow", true)
        set(v) {
            sp.edit().putBoolean("liveFollow", v).apply()
        }

    // Whether the overlay permission was already asked.
    var askedOverlay: Boolean
        get() = sp.getBoolean("askedOverlay", false)
        set(v) {
            sp.edit().putBoolean("askedOverlay", v).apply()
        }
}
