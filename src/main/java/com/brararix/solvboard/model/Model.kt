/*
 * Provides helpers over board objects: colour parsing and formatting, bounding boxes, copies that
 * move, scale, duplicate or recolour an object, and a content-addressed asset store on Note. The
 * copy helpers build new Obj instances and restore id and locked, so callers swap the copy into a
 * page list instead of mutating the original. duplicate then overrides the id. addAsset hashes
 * bytes with SHA-256, so identical data shares one entry.
 */
package com.brararix.solvboard.model

import java.security.MessageDigest
import java.util.UUID

// -----------------------------------------------------------------------------
// Geometry helpers
// -----------------------------------------------------------------------------

fun parseColor(s: String?, def: Int = 0xFFFFFFFF.toInt()): Int {
    if (s == null) return def
    return try {
        val h = s.trim().removePrefix("#")
        // Six hex digits get opaque alpha and eight are read as ARGB, so "#1E3A5F" becomes
        // 0xFF1E3A5F; other lengths or non-hex input return def.
        when (h.length) { 6 -> 0xFF000000L or h.toLong(16); 8 -> h.toLong(16); else -> return def }.toInt()
    } catch (_: Exception) { def }
}

/**
 * Always writes eight digits including alpha, which parseColor reads back unchanged.
 */
fun colorHex(c: Int): String = "#%08X".format(c)

/**
 * Scales coord about origin and then adds delta: origin 10, scale 2, delta 5 and coord 20 give 10
 * + 20 + 5 = 35.
 */
private fun shiftX(origin: Float, scale: Float, delta: Float, coord: Float): Float = origin + (coord - origin) * scale + delta
private fun shiftY(origin: Float, scale: Float, delta: Float, coord: Float): Float = origin + (coord - origin) * scale + delta

/** Bounding box as [x, y, w, h]. */
fun Obj.box(): FloatArray = when (this) {
    is StrokeObj -> bounds()
    is TextObj -> floatArrayOf(x, y, w, h)
    is ImageObj -> floatArrayOf(x, y, w, h)
}

/**
 * Return a translated/scaled copy of this object, scaling relative to anchor (ox, oy)
 * and then translating by (dx, dy). Preserves id, locked and all payload.
 */
fun Obj.transformed(dx: Float, dy: Float, scale: Float = 1f, ox: Float = 0f, oy: Float = 0f): Obj {
    // Strokes scale their width and every point. Text and images scale their position about the
    // anchor and their size, and text also scales its font size. rot is copied unchanged.
    val res: Obj = when (this) {
        is StrokeObj -> StrokeObj(
            color = color,
            width = width * scale,
            tool = tool,
            points = points.map { Pt(shiftX(ox, scale, dx, it.x), shiftY(oy, scale, dy, it.y)) },
            shape = shape,
        )
        is TextObj -> TextObj(
            text = text,
            x = shiftX(ox, scale, dx, x),
            y = shiftY(oy, scale, dy, y),
            w = w * scale,
            h = h * scale,
            color = color,
            size = size * scale,
            sticky = sticky,
            fill = fill,
            rot = rot,
        )
        is ImageObj -> ImageObj(
            asset = asset,
            x = shiftX(ox, scale, dx, x),
            y = shiftY(oy, scale, dy, y),
            w = w * scale,
            h = h * scale,
            bg = bg,
            rot = rot,
        )
    }
    // Constructors assign a fresh random id, so the original id and lock flag are copied back.
    res.id = id
    res.locked = locked
    return res
}

/** Copy of this object shifted by (dx, dy), with a fresh id. */
fun Obj.duplicate(dx: Float = 0f, dy: Float = 0f): Obj {
    // Scale 1 makes the anchor irrelevant, so this is a pure translation.
    val d = transformed(dx, dy, 1f, 0f, 0f)
    d.id = UUID.randomUUID().toString()
    return d
}

/** Recolor a single object (no-op for images). */
fun Obj.recolored(c: Int): Obj = when (this) {
    is StrokeObj -> StrokeObj(c, width, tool, points, shape).also { it.id = id; it.locked = locked }
    is TextObj -> (if (sticky) TextObj(text, x, y, w, h, color, size, true, c, rot) else TextObj(text, x, y, w, h, c, size, false, fill, rot)).also { it.id = id; it.locked = locked }
    is ImageObj -> this
}

// -----------------------------------------------------------------------------
// Asset store — content-addressed by SHA-256.
// -----------------------------------------------------------------------------

fun Note.addAsset(data: ByteArray, ext: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(data)
    // The key is the hex digest cut to 24 characters. An existing entry is kept, so re-adding the
    // same bytes returns the same id without replacing the stored extension.
    val id = digest.joinToString("") { "%02x".format(it) }.take(24)
    if (id !in assets) assets[id] = Asset(id, data, ext.lowercase())
    return id
}
