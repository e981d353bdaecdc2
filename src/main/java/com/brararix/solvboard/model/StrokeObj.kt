/*
 * A drawn stroke with color, width, tool, points and an optional shape tag. copyWith swaps the
 * points and keeps the rest, including the lock flag.
 */
package com.brararix.solvboard.model

class StrokeObj(
    var color: Int,
    var width: Float,
    var tool: Tool,
    var points: List<Pt>,
    var shape: String? = null,
) : Obj() {
    @Transient var drawMs = 0
    @Transient var fromTool: Boolean = false

    fun copyWith(points: List<Pt>): StrokeObj =
        StrokeObj(color, width, tool, points, shape).also { it.locked = locked }

    /** Bounding box as [x, y, w, h]. */
    fun bounds(): FloatArray {
        var x0 = Float.MAX_VALUE; var y0 = Float.MAX_VALUE
        var x1 = -Float.MAX_VALUE; var y1 = -Float.MAX_VALUE
        for (p in points) {
            if (p.x < x0) x0 = p.x; if (p.y < y0) y0 = p.y
            if (p.x > x1) x1 = p.x; if (p.y > y1) y1 = p.y
        }
        // Empty points give x and y of Float.MAX_VALUE and w and h of -Infinity.
        return floatArrayOf(x0, y0, x1 - x0, y1 - y0)
    }
}
