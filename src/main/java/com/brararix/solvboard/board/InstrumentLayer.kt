/*
 * A transparent overlay that draws to-scale drawing instruments (ruler, protractor, two set
 * squares) and a compass, and lets finger touches move, rotate, scale and close them. The host
 * feeds pointers in through pointerDown, pointerMove and pointerUp; the view's own onTouchEvent
 * consumes nothing. pointerDown decides what a finger grabbed and stores it in grabs, pointerMove
 * moves that instrument or compass handle, and pointerUp releases it and hands a swept compass arc
 * out through onArc. Instruments keep their outlines in local millimetres and are mapped to screen
 * pixels by centre, angle and scale, which snap also uses to offer the nearest edge or arc. state
 * and restore save the layout as fractions of the screen size.
 */
package com.brararix.solvboard.board

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Physical-size instruments drawn to scale; rotate/move/spread with fingers. */
class InstrumentLayer(ctx: Context, private val pxPerMm: Float, private val uiScale: Float, private val handMm: () -> Float) : View(ctx) {
    /**
     * scalable decides whether a two-finger spread changes scale; for a Ruler the scale is left as
     * it is, so its millimetre ticks keep their printed size.
     */
    enum class Kind(val scalable: Boolean) { Ruler(false), Protractor(true), Square45(true), Square3060(true) }

    /**
     * poly is the closed outline used for filling and hit testing, edges are the segments snap
     * offers, close is the local spot of the close button and alts are fallback spots tried in
     * order. cx and cy are screen pixels, angle is in radians and scale multiplies pxPerMm.
     */
    class Inst(val kind: Kind, val poly: List<PointF>, val edges: List<Pair<PointF, PointF>>, val close: PointF, val alts: List<PointF> = emptyList()) {
        var cx = 0f; var cy = 0f; var angle = 0f; var scale = 1f
    }

    // Compass: two legs joined at a hinge. The pin stays put; the pencil leg
    // sweeps around it and records the arc it travels.
    private class Compass(var px: Float, var py: Float, var qx: Float, var qy: Float)
    /**
     * x and y are overwritten on every move, so each pointerMove works with the delta since the
     * previous event and not since touch-down.
     */
    private class Grab(val inst: Inst?, val handle: Int, var x: Float, var y: Float) // null/0=drag,1=pin,2=pencil,3=hinge

    /**
     * Null while no compass is shown; there is at most one.
     */
    private var compass: Compass? = null

    /**
     * List order is draw order, so the last item is on top; hit and closeHit search from the end.
     */
    private val items = ArrayList<Inst>()

    init {
        // The view never takes touches itself; the host routes pointers to the pointer methods.
        isClickable = false
        isFocusable = false
    }

    private val arc = ArrayList<PointF>()        // pencil travel since touch-down (screen px)
    private val grabs = HashMap<Int, Grab>()      // pointerId -> what it grabbed
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * These widths and text sizes are in millimetres, because onDraw scales the canvas by
     * scale·pxPerMm before using them on instruments.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.rgb(40, 40, 40); strokeWidth = 0.35f }
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.argb(230, 30, 30, 30); strokeWidth = 0.7f; strokeJoin = Paint.Join.ROUND }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(30, 30, 30); textSize = 4.2f; textAlign = Paint.Align.CENTER }
    private val xFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(220, 60, 60) }
    private val xLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val legPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.argb(200, 0, 190, 210) }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val badgeBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(215, 15, 23, 42) }
    private val badgeText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; typeface = Typeface.DEFAULT_BOLD }

    /**
     * Fired when instruments or the compass are added, removed, restored or cleared, not on moves.
     */
    var onChanged: (() -> Unit)? = null
    /**
     * Receives short event names such as "compass.close", "instr.close.ruler" or "compass.arc".
     */
    var onUse: ((String) -> Unit)? = null
    var arcStyle: (() -> Pair<Int, Float>)? = null         // arc colour + stroke width
    /** A finished compass arc (≥2 points, screen px). */
    var onArc: ((List<PointF>) -> Unit)? = null
    /**
     * pointerDown passes every touch through while this is false.
     */
    val any: Boolean get() = items.isNotEmpty() || compass != null

    /**
     * Before layout width and height are 0, so the display size stands in.
     */
    private fun screenW() = if (width > 0) width else resources.displayMetrics.widthPixels
    private fun screenH() = if (height > 0) height else resources.displayMetrics.heightPixels

    /** Compass leg length in mm. */
    private val legMm: Float get() = 140f * max(1f, uiScale)
    /**
     * Radius of the close buttons in px; uiScale 1 at pxPerMm 10 gives 50 px.
     */
    private val closeR: Float get() = uiScale * 5f * pxPerMm

    /** Hinge screen position: two legMm legs over the leg-to-leg chord. */
    private fun hinge(c: Compass): PointF {
        // The two legs form an isosceles triangle over the pin–pencil chord; the hinge sits h =
        // √(leg² − (d/2)²) from the chord midpoint along its perpendicular. Pin (0,0), pencil
        // (100,0), leg 1400 px: h ≈ 1399.1, hinge at (50, −1399.1), above the chord on screen.
        val mx = (c.px + c.qx) / 2f; val my = (c.py + c.qy) / 2f
        val dx = c.qx - c.px; val dy = c.qy - c.py
        // The floor of 1 px avoids a division by zero when pin and pencil coincide.
        val d = hypot(dx, dy).coerceAtLeast(1f)
        val leg = legMm * pxPerMm
        // If the chord ever exceeds two legs, h clamps to 0 and the hinge falls onto the midpoint.
        val h = sqrt(max(0.0, (leg * leg - d * d / 4).toDouble())).toFloat()
        return PointF(mx + (dy / d) * h, my - (dx / d) * h)
    }

    /** Close-× position: past the hinge, away from the legs. */
    private fun closePos(c: Compass): PointF {
        // The button continues the line from the chord midpoint through the hinge, a further
        // uiScale·14 mm past it.
        val hg = hinge(c)
        val mx = (c.px + c.qx) / 2f; val my = (c.py + c.qy) / 2f
        val d = hypot(hg.x - mx, hg.y - my).coerceAtLeast(1f)
        val off = uiScale * 14f * pxPerMm
        return PointF(hg.x + (hg.x - mx) / d * off, hg.y + (hg.y - my) / d * off)
    }

    fun addCompass() {
        val sw = screenW(); val sh = screenH()
        // Replaces any compass with one opened to uiScale·60 mm, pin at screen centre and pencil
        // to its right.
        val rad = uiScale * 60f * pxPerMm
        compass = Compass(sw / 2f, sh / 2f, sw / 2f + rad, sh / 2f)
        invalidate(); onChanged?.invoke()
    }

    // Instrument outlines in local mm, centred on the origin.
    private fun make(kind: Kind): Inst {
        // Local y grows downward like the screen, so negative y is "up" on an unrotated
        // instrument.
        fun p(x: Float, y: Float) = PointF(x, y)
        return when (kind) {
            Kind.Ruler -> {
                // Length is 70 % of the screen width in mm, capped at 1000 mm and rounded down to
                // whole cm: 1080 px at pxPerMm 10 gives 75.6 mm, so 70 mm.
                val widthMm = (min(1000f, screenW() / pxPerMm * 0.7f) / 10).toInt() * 10
                val half = widthMm / 2f
                // The body is 40 mm tall; drawRuler places its tick rows at ±20 to match.
                val thick = 20f
                val poly = listOf(p(-half, -thick), p(half, -thick), p(half, thick), p(-half, thick))
                // Only the two long edges snap. The × sits 12 mm inside the right end; the
                // alternates are the left end, then the half and quarter points.
                Inst(kind, poly, listOf(p(-half, -thick) to p(half, -thick), p(-half, thick) to p(half, thick)), p(half - 12f, 0f), listOf(p(-half + 12f, 0f), p(0.5f * half, 0f), p(-0.5f * half, 0f), p(0.25f * half, 0f), p(-0.25f * half, 0f)))
            }
            Kind.Protractor -> {
                val r = 90f
                val poly = ArrayList<PointF>()
                // 37 points every 5° from (90,0) over (0,−90) to (−90,0); the two points added
                // below close a 10 mm strip under the baseline.
                for (i in 0..36) { val a = Math.PI * i / 36.0; poly.add(p((r * cos(a)).toFloat(), -(r * sin(a)).toFloat())) }
                poly.add(p(-r, 10f)); poly.add(p(r, 10f))
                // Only the baseline is a straight snap edge; snap treats the arc separately.
                Inst(kind, poly, listOf(p(-r, 0f) to p(r, 0f)), p(49.5f, -14f))
            }
            Kind.Square45 -> {
                // Right isosceles triangle with 160 mm legs and the right angle at (−s, s).
                val s = 80f
                Inst(kind, listOf(p(-s, s), p(s, s), p(-s, -s)), listOf(p(-s, s) to p(s, s), p(-s, s) to p(-s, -s), p(s, s) to p(-s, -s)), p(-52f, 52f))
            }
            Kind.Square3060 -> {
                // w/h ≈ √3, so the corner at (w, h) is 30° and the one at (−w, −h) is 60°.
                val h = 50f; val w = 86.6f
                Inst(kind, listOf(p(-w, h), p(w, h), p(-w, -h)), listOf(p(-w, h) to p(w, h), p(-w, h) to p(-w, -h), p(w, h) to p(-w, -h)), p(-62f, 28f))
            }
        }
    }

    fun add(kind: Kind) {
        // At most one instrument per kind: adding a kind replaces the existing one.
        items.removeAll { it.kind == kind }
        val inst = make(kind)
        // uiScale·0.85 clamped to [1, 2]; uiScale 1.5 gives 1.275.
        if (kind.scalable) inst.scale = min(2f, max(1f, uiScale * 0.85f))
        // Each instrument already present shifts the new one 8 mm right and down so they don't
        // stack exactly.
        inst.cx = screenW() / 2f + items.size * 8f * pxPerMm
        inst.cy = screenH() / 2f + items.size * 8f * pxPerMm
        items.add(inst); invalidate(); onChanged?.invoke()
    }

    /** Serialize instruments + compass as screen-fractions (portable across displays). */
    fun state(): String {
        val w = screenW().toFloat(); val h = screenH().toFloat()
        val sb = StringBuilder()
        // One record per instrument, "Kind,cx/w,cy/h,angle,scale;", with angle in radians as
        // stored.
        items.forEach { sb.append("${it.kind.name},${it.cx / w},${it.cy / h},${it.angle},${it.scale};") }
        compass?.let { sb.append("Compass,${it.px / w},${it.py / h},${it.qx / w},${it.qy / h};") }
        return sb.toString()
    }

    /**
     * Rebuilds from state() output. A record that fails to parse (bad number, unknown kind, too
     * few fields) is dropped and the rest still load; records are added as given, without the
     * one-per-kind removal add performs.
     */
    fun restore(s: String) {
        val w = screenW().toFloat(); val h = screenH().toFloat()
        items.clear(); compass = null
        s.split(';').filter { it.isNotBlank() }.forEach {
            try {
                val f = it.split(',')
                val v = f.drop(1).map { x -> x.toFloat() }
                // Both record types need four numbers; a short one throws on indexing before
                // anything is added.
                if (f[0] == "Compass") compass = Compass(v[0] * w, v[1] * h, v[2] * w, v[3] * h)
                else items.add(make(Kind.valueOf(f[0])).apply { cx = v[0] * w; cy = v[1] * h; angle = v[2]; scale = v[3] })
            } catch (e: Exception) {
            }
        }
        invalidate(); onChanged?.invoke()
    }

    fun clear() {
        // Also drops grabs and the arc in progress, so a gesture in flight ends without onArc.
        items.clear(); compass = null; grabs.clear(); arc.clear(); invalidate(); onChanged?.invoke()
    }

    // screen <-> local (centered, mm units)
    private fun toScreen(i: Inst, p: PointF): PointF {
        // Rotate by angle, scale by scale·pxPerMm, then translate; angle 0, scale 1, pxPerMm 10
        // maps local (5,0) to (cx+50, cy).
        val s = i.scale * pxPerMm; val co = cos(i.angle); val si = sin(i.angle)
        return PointF(i.cx + (p.x * co - p.y * si) * s, i.cy + (p.x * si + p.y * co) * s)
    }
    private fun toLocal(i: Inst, x: Float, y: Float): PointF {
        // Exact inverse of toScreen: subtract the centre, divide by the scale, rotate by −angle.
        val s = i.scale * pxPerMm; val co = cos(i.angle); val si = sin(i.angle)
        val dx = (x - i.cx) / s; val dy = (y - i.cy) / s
        return PointF(dx * co + dy * si, -dx * si + dy * co)
    }

    private fun inside(poly: List<PointF>, p: PointF): Boolean {
        // Even-odd ray test: each edge straddling p.y that crosses to the right of p flips c; the
        // division only runs for straddling edges, so horizontal ones never divide by zero.
        var c = false; var j = poly.size - 1
        for (i in poly.indices) { if ((poly[i].y > p.y) != (poly[j].y > p.y) && p.x < (poly[j].x - poly[i].x) * (p.y - poly[i].y) / (poly[j].y - poly[i].y) + poly[i].x) c = !c; j = i }
        return c
    }

    /**
     * Topmost first, so an overlapping instrument on top wins.
     */
    private fun hit(x: Float, y: Float): Inst? { for (i in items.asReversed()) if (inside(i.poly, toLocal(i, x, y))) return i; return null }

    /** Close-× position: the primary spot if it is on screen, else the first
     *  alternate that is. */
    private fun closeAt(i: Inst): PointF {
        // The margin of one closeR keeps the whole button on screen.
        val margin = closeR; val sw = screenW(); val sh = screenH()
        val primary = toScreen(i, i.close)
        if (primary.x >= margin && primary.y >= margin && primary.x <= sw - margin && primary.y <= sh - margin) return primary
        for (alt in i.alts) { val p = toScreen(i, alt); if (p.x >= margin && p.y >= margin && p.x <= sw - margin && p.y <= sh - margin) return p }
        return primary // all ends off-screen: keep it grabbable where the math put it
    }

    /** The close-× under (x,y), if any (1.4× slop). */
    private fun closeHit(x: Float, y: Float): Inst? {
        for (i in items.asReversed()) {
            val cp = closeAt(i)
            // Accepts touches up to 1.4·closeR from the centre; topmost instrument first.
            if (hypot(cp.x - x, cp.y - y) <= closeR * 1.4f) return i
        }
        return null
    }

    /** Nearest instrument edge within maxMm of (x,y) (rotation handled): its screen
     * endpoints, or for the protractor arc {cx, cy, r, a0, a1}; null if none. */
    fun snap(x: Float, y: Float, maxMm: Float = 15f): FloatArray? {
        // best starts at the limit in px, so only closer edges replace it. A 4-element result is a
        // segment, a 5-element one the protractor arc.
        var best = maxMm * pxPerMm; var res: FloatArray? = null
        for (i in items) {
            for ((a, b) in i.edges) {
                val pa = toScreen(i, a); val pb = toScreen(i, b)
                val dx = pb.x - pa.x; val dy = pb.y - pa.y
                // t is the projection onto the edge clamped to [0,1], measuring distance to the
                // segment and not its infinite line.
                val t = (((x - pa.x) * dx + (y - pa.y) * dy) / (dx * dx + dy * dy)).coerceIn(0f, 1f)
                val d = hypot(x - (pa.x + t * dx), y - (pa.y + t * dy))
                if (d < best) { best = d; res = floatArrayOf(pa.x, pa.y, pb.x, pb.y) }
            }
            if (i.kind == Kind.Protractor) { // radial ruler: its arc is a ruler edge
                val sc = toScreen(i, PointF(0f, 0f)); val r = i.scale * 90f * pxPerMm
                // Angles run from angle−π to angle: on an unrotated protractor −π to 0, the upper
                // half in y-down screen space.
                val arc = floatArrayOf(sc.x, sc.y, r, i.angle - PI.toFloat(), i.angle)
                // Radial distance from the circle, whatever the angle.
                val d = kotlin.math.abs(hypot(x - sc.x, y - sc.y) - r)
                // Only where the gradations are (the top ±90° band), not the flat cut.
                val off = arcOffset(arc, x, y)
                // The offset is from the arc's middle direction, so ±π/2 plus a little slack
                // covers the graduated half; strict < means a straight edge at equal distance
                // keeps priority.
                if (d < best && kotlin.math.abs(off) <= PI / 2 + 0.05) { best = d; res = arc }
            }
        }
        return res
    }

    /** Finger touches only (stylus and eraser pass through); a contact at least handMm wide is a resting hand. */
    fun pointerDown(id: Int, x: Float, y: Float, toolType: Int, contactPx: Float): Boolean {
        // Returns true when the layer consumed the touch, false to let it through for drawing.
        if (!any) return false
        if (toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER) return false
        // handMm 20 at pxPerMm 10: a contact of 200 px or more passes through.
        if (contactPx >= handMm() * pxPerMm) return false // resting hand, not a fingertip
        compass?.let { c ->
            // The × closes the compass.
            val fc = closePos(c)
            if (hypot(fc.x - x, fc.y - y) <= closeR * 1.4f) {
                // The finger keeps a plain grab so the rest of its gesture is swallowed;
                // pointerMove returns early once the compass is gone.
                compass = null; grabs[id] = Grab(null, 0, x, y); onUse?.invoke("compass.close"); invalidate(); onChanged?.invoke(); return true
            }
            val hg = hinge(c)
            // Handles overlap when the compass is small; the when order gives pencil, then pin,
            // then hinge.
            val rr = uiScale * 8f * pxPerMm
            val handle = when {
                hypot(c.qx - x, c.qy - y) <= rr -> 2 // pencil: draws the arc
                hypot(c.px - x, c.py - y) <= rr -> 1 // pin: moves the whole compass
                hypot(hg.x - x, hg.y - y) <= rr -> 3 // hinge: open / close the legs
                else -> 0
            }
            if (handle != 0) {
                if (handle == 2) { // only one pencil — it draws
                    // A second finger on the pencil is consumed but gets no grab, so its moves do
                    // nothing.
                    if (grabs.values.any { it.handle == 2 }) return true
                    // Seeded with the current pencil point so the arc starts where the pencil was.
                    arc.clear(); arc.add(PointF(c.qx, c.qy)) // builds along the sweep
                }
                grabs[id] = Grab(null, handle, x, y); return true
            }
        }
        // Close buttons are checked before bodies, so a × lying over another instrument closes its
        // own.
        closeHit(x, y)?.let { closed ->
            items.remove(closed); grabs[id] = Grab(null, 0, x, y)
            onUse?.invoke("instr.close." + closed.kind.name.lowercase()); invalidate(); onChanged?.invoke(); return true
        }
        val inst = hit(x, y) ?: return false
        // A finger within 10 mm of any instrument edge passes through, letting the host draw along
        // it.
        if (snap(x, y, 10f) != null) return false // near an edge: not grabbed
        items.remove(inst); items.add(inst) // bring to front
        grabs[id] = Grab(inst, 0, x, y)
        invalidate(); return true
    }

    fun pointerMove(id: Int, x: Float, y: Float) {
        // Pointers that grabbed nothing are ignored.
        val g = grabs[id] ?: return
        val inst = g.inst
        if (inst != null) {
            if (inst !in items) return // was closed mid-gesture
            // Two grabbing fingers rotate + scale about the other finger.
            val other = grabs.entries.firstOrNull { it.key != id && it.value.inst == inst }?.value
            if (other == null) { inst.cx += x - g.x; inst.cy += y - g.y }
            else {
                val ox = other.x; val oy = other.y
                val d0x = g.x - ox; val d0y = g.y - oy
                val l0 = hypot(d0x, d0y)
                val l1 = hypot(x - ox, y - oy)
                // Both spans must exceed 4 px: tiny spans give unstable angles and l1/l0 would
                // divide by zero.
                if (l0 > 4f && l1 > 4f) {
                    val da = atan2((y - oy).toDouble(), (x - ox).toDouble()).toFloat() -
                        atan2(d0y.toDouble(), d0x.toDouble()).toFloat()
                    // Spread ratio clamped to 0.4–3: scale 1, l0 100, l1 150 gives 1.5.
                    val ds = if (inst.kind.scalable) (inst.scale * l1 / l0).coerceIn(0.4f, 3f) else inst.scale
                    val k = ds / inst.scale
                    val dx = inst.cx - ox; val dy = inst.cy - oy
                    val co = cos(da); val si = sin(da)
                    // The centre is rotated by da and scaled by k about the other finger, so the
                    // point under that finger stays put.
                    inst.cx = ox + (dx * co - dy * si) * k
                    inst.cy = oy + (dx * si + dy * co) * k
                    inst.angle += da; inst.scale = ds
                }
            }
            // The other finger's next move then pivots about this finger's new spot, so
            // alternating events together follow both fingers.
            g.x = x; g.y = y
        } else { // compass handle dragged
            val c = compass ?: return
            // The pin moves both points, keeping the radius.
            if (g.handle == 1) { val dx = x - g.x; val dy = y - g.y; c.px += dx; c.py += dy; c.qx += dx; c.qy += dy }
            else if (g.handle == 2) { // pencil: sweeps around the pin at a fixed radius
                // Record the travelled curve point by point.
                val r = hypot(c.qx - c.px, c.qy - c.py)
                val a0 = atan2(c.qy - c.py, c.qx - c.px)
                val a1 = atan2(y - c.py, x - c.px)
                var da = a1 - a0
                // Wrapping into [−π, π] makes the pencil take the shorter way round between two
                // events.
                while (da > PI) da -= 2f * PI.toFloat(); while (da < -PI) da += 2f * PI.toFloat()
                // Steps of at most 0.03 rad: da 0.1 gives 4 points 0.025 rad apart.
                val steps = kotlin.math.ceil(kotlin.math.abs(da) / 0.03).toInt().coerceAtLeast(1)
                for (i in 1..steps) {
                    val ai = (a0 + da * i / steps).toDouble()
                    arc.add(PointF(c.px + cos(ai).toFloat() * r, c.py + sin(ai).toFloat() * r))
                }
                // The pencil is put back on the circle at the finger's angle, so the radius never
                // drifts with the finger.
                c.qx = c.px + cos(a1.toDouble()).toFloat() * r; c.qy = c.py + sin(a1.toDouble()).toFloat() * r
            }
            else if (g.handle == 3) { // hinge: the opening — radius 8 mm to 1.92·legMm
                val dx = c.qx - c.px; val dy = c.qy - c.py; val d = hypot(dx, dy).coerceAtLeast(1f)
                // Finger motion is projected onto the pin→pencil direction, doubled and added to
                // the opening: d 500 and a 10 px push give 520. The clamp to 8 mm … 0.96·2·legMm
                // keeps the hinge height above zero.
                val step = (2 * (((x - g.x) * dx + (y - g.y) * dy) / d) + d).coerceIn(pxPerMm * 8f, legMm * 2f * pxPerMm * 0.96f)
                c.qx = c.px + dx / d * step; c.qy = c.py + dy / d * step
            }
            g.x = x; g.y = y
        }
        invalidate()
    }

    fun pointerUp(id: Int, canceled: Boolean) {
        // Unknown pointers are ignored.
        val g = grabs.remove(id) ?: return
        if (g.handle == 2) { // pencil lifted: hand the finished arc over
            // A cancelled gesture or a single point gives no arc; the list is copied because arc
            // is cleared next.
            if (!canceled && arc.size >= 2) { onArc?.invoke(ArrayList(arc)); onUse?.invoke("compass.arc") }
            arc.clear()
        }
        invalidate()
    }

    /** Close button: red circle with a white ×, sized by closeR. */
    private fun drawClose(c: Canvas, x: Float, y: Float) {
        // Drawn in screen px, outside any instrument transform.
        val r = closeR
        c.drawCircle(x, y, r, xFill)
        xLine.strokeWidth = r * 0.18f; val d = r * 0.42f
        c.drawLine(x - d, y - d, x + d, y + d, xLine); c.drawLine(x - d, y + d, x + d, y - d, xLine)
    }

    /** The open compass: live arc, two legs from the hinge, pin, pencil, red ×. */
    private fun drawCompass(c: Canvas, cp: Compass) {
        // arcStyle supplies colour and width; without it white and 4 px, and never below 2 px.
        val sty = arcStyle?.invoke()
        if (arc.size >= 2) { // the arc drawn so far
            arcPaint.color = sty?.first ?: Color.WHITE
            arcPaint.strokeWidth = (sty?.second ?: 4f).coerceAtLeast(2f)
            val path = android.graphics.Path()
            arc.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
            c.drawPath(path, arcPaint)
        }
        val hg = hinge(cp)
        // Leg thickness and knobs scale with uiScale.
        val unit = pxPerMm * uiScale
        // unit is px per mm scaled by uiScale, matching the hit radii in pointerDown.
        legPaint.strokeWidth = unit * 2.2f; legPaint.color = Color.argb(235, 210, 215, 225)
        c.drawLine(cp.px, cp.py, hg.x, hg.y, legPaint)
        c.drawLine(cp.qx, cp.qy, hg.x, hg.y, legPaint)
        fill.color = Color.rgb(90, 100, 120); c.drawCircle(hg.x, hg.y, 3.5f * unit, fill) // hinge pivot
        halo.strokeWidth = 0.8f * unit
        c.drawCircle(hg.x, hg.y, 6f * unit, halo)
        fill.color = Color.rgb(240, 240, 240); c.drawCircle(cp.px, cp.py, 2f * unit, fill) // centre point
        c.drawCircle(cp.px, cp.py, 6f * unit, halo)
        fill.color = sty?.first ?: Color.rgb(255, 213, 74); c.drawCircle(cp.qx, cp.qy, 2.4f * unit, fill) // the pencil, in the arc colour
        c.drawCircle(cp.qx, cp.qy, 6f * unit, halo)
        val cl = closePos(cp); drawClose(c, cl.x, cl.y)
    }

    private fun badge(c: Canvas, t: String, x: Float, y: Float) {
        // Badges scale with uiScale but never below one mm unit.
        val unit = pxPerMm * max(1f, uiScale * 0.8f) // scales with uiScale
        badgeText.textSize = 5f * unit
        val w = badgeText.measureText(t) + 5f * unit; val h = 8.5f * unit; val pad = 2f * unit
        // max(pad, …) keeps the upper bound at least the lower one, so coerceIn doesn't throw when
        // a badge is wider than the screen.
        val left = (x - w / 2f).coerceIn(pad, max(pad, screenW() - w - pad))
        val top = (y - h / 2f).coerceIn(pad, max(pad, screenH() - h - pad))
        c.drawRoundRect(left, top, left + w, top + h, h / 2f, h / 2f, badgeBg)
        // Offsetting by the mean of descent and ascent centres the text vertically.
        c.drawText(t, left + 2.5f * unit, top + h / 2f - (badgeText.descent() + badgeText.ascent()) / 2f, badgeText)
    }

    override fun onDraw(c: Canvas) {
        // Paint order is compass, readout badges, then instruments with their close buttons.
        compass?.let { drawCompass(c, it) }
        // Live readouts: an instrument held by two fingers shows its angle, a
        // compass held at pencil or hinge its radius in cm (each inst / compass at most once).
        val seen = HashSet<Inst?>()
        for (g in grabs.values.toList()) {
            // One badge per instrument; a pin grab shows none, and the pencil and hinge grabs
            // share the null key, so the compass shows at most one.
            if (g.inst == null && g.handle < 2) continue
            if (!seen.add(g.inst)) continue
            val ins = g.inst
            if (ins != null && ins in items && grabs.values.count { it.inst === ins } >= 2) {
                // Negated because screen rotation is clockwise; angle −π/2 reads 90°. Results fold
                // into [0, 360), and a rounded 360 shows as 0.
                var deg = (-Math.toDegrees(ins.angle.toDouble())) % 360
                if (deg < 0) deg += 360
                badge(c, "%d°".format(Math.round(deg) % 360), ins.cx, ins.cy)
            }
            val cmp = compass
            if (ins == null && cmp != null && g.handle >= 2) {
                // Pixels to mm to cm: 600 px at pxPerMm 10 reads "r = 6.0 cm"; Locale.ROOT keeps a
                // dot as the separator.
                val cm = hypot(cmp.qx - cmp.px, cmp.qy - cmp.py) / pxPerMm / 10
                badge(c, "r = %.1f cm".format(Locale.ROOT, cm), (cmp.px + cmp.qx) / 2, (cmp.py + cmp.qy) / 2 + pxPerMm * 12)
            }
        }
        for (i in items) {
            // Same translate, rotate and scale as toScreen, so outlines and ticks are drawn
            // directly in mm.
            c.save(); c.translate(i.cx, i.cy); c.rotate(Math.toDegrees(i.angle.toDouble()).toFloat())
            val s = i.scale * pxPerMm; c.scale(s, s)
            val path = android.graphics.Path(); i.poly.forEachIndexed { k, p -> if (k == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }; path.close()
            fill.color = when (i.kind) { Kind.Ruler -> Color.argb(205, 245, 232, 170); Kind.Protractor -> Color.argb(170, 190, 228, 255); Kind.Square45 -> Color.argb(170, 255, 205, 215); else -> Color.argb(170, 200, 245, 205) }
            c.drawPath(path, fill); c.drawPath(path, outline)
            when (i.kind) { Kind.Ruler -> drawRuler(c, i); Kind.Protractor -> drawProtractor(c); else -> drawSquare(c, i) }
            c.restore()
            // After restore, in screen px, so it sits upright and unscaled.
            val cp = closeAt(i); drawClose(c, cp.x, cp.y)
        }
    }

    /**
     * Draws lengthMm+1 ticks one unit apart along (dx, dy), pointing along (nx, ny): 6 at every
     * 10, 4 at every 5, 2.5 otherwise; cm numbers go 11 units in, skipping both ends.
     */
    private fun ticks(c: Canvas, x0: Float, y0: Float, dx: Float, dy: Float, nx: Float, ny: Float, lengthMm: Int, numbers: Boolean) {
        for (k in 0..lengthMm) {
            val big = k % 10 == 0; val mid = k % 5 == 0
            val tl = if (big) 6f else if (mid) 4f else 2.5f
            val bx = x0 + dx * k; val by = y0 + dy * k
            c.drawLine(bx, by, bx + nx * tl, by + ny * tl, line)
            if (numbers && big && k > 0 && k < lengthMm) c.drawText("${k / 10}", bx + nx * 11, by + ny * 11 + 1.5f, txt)
        }
    }

    private fun drawRuler(c: Canvas, i: Inst) {
        // half is the left end (−poly[1].x) and len the full length: a 70 mm ruler starts at −35
        // with 71 ticks.
        val half = -i.poly[1].x; val len = (2 * i.poly[1].x).toInt()
        // Ticks hang from the top edge at y −20 into the body; the bottom row mirrors them from
        // +20.
        ticks(c, half, -20f, 1f, 0f, 0f, 1f, len, true)      // top edge: mm, numbered cm
        ticks(c, half, 20f, 1f, 0f, 0f, -1f, len, false)     // bottom edge: mirror
        // txt is shared, so its 4.2 default is put back after the smaller label.
        txt.textSize = 3.2f; c.drawText("cm", half + 8, 17f, txt); txt.textSize = 4.2f
    }

    private fun drawProtractor(c: Canvas) {
        // One tick per degree; the outer labels read a and the inner ones 180−a, each rotated by
        // 90−a so 90° stands upright.
        for (a in 0..180) {
            val rad = Math.toRadians(a.toDouble())
            val co = cos(rad).toFloat(); val si = -sin(rad).toFloat() // screen y-down: 0°=right, 90°=top
            val r = 90f; val inner = when { a % 10 == 0 -> r - 7; a % 5 == 0 -> r - 5; else -> r - 3 }
            c.drawLine(co * r, si * r, co * inner, si * inner, line)
            if (a % 10 == 0) {
                label(c, "$a", 78f * co, 78f * si, 90f - a)
                label(c, "${180 - a}", 69f * co, 69f * si, 90f - a)
            }
        }
        c.drawLine(-90f, 0f, 90f, 0f, line); c.drawLine(0f, -7f, 0f, 7f, line) // centre mark
        c.drawCircle(0f, 0f, 2f, line)
    }

    private fun drawSquare(c: Canvas, i: Inst) {
        // In both squares poly[0] is the right-angle corner, poly[1] the end of the bottom leg and
        // poly[2] the end of the side leg.
        val a = i.poly[0]; val b = i.poly[1]; val cc = i.poly[2]
        val la = hypot(b.x - a.x, b.y - a.y); val lc = hypot(cc.x - a.x, cc.y - a.y)
        // Lengths are truncated to whole mm: 173.2 gives 173. Normal (0,−1) points up from the
        // bottom leg into the triangle, (1,0) right from the side leg.
        ticks(c, a.x, a.y, (b.x - a.x) / la, (b.y - a.y) / la, 0f, -1f, la.toInt(), true)   // to b
        ticks(c, a.x, a.y, (cc.x - a.x) / lc, (cc.y - a.y) / lc, 1f, 0f, lc.toInt(), false) // to c
        label(c, "90°", a.x + 17, a.y - 11f, 0f)
        val topDeg = if (i.kind == Kind.Square45) 45 else 30
        val sideDeg = if (i.kind == Kind.Square45) 45 else 60
        label(c, "${topDeg}°", b.x - 19, b.y - 5f, 0f)
        label(c, "${sideDeg}°", cc.x + 7, cc.y + 20f, 0f)
    }

    private fun label(c: Canvas, t: String, x: Float, y: Float, rot: Float) {
        // Draws at the smaller size rotated about (x, y), then puts the shared 4.2 size back.
        txt.textSize = 3.6f; c.save(); c.translate(x, y); c.rotate(rot); c.drawText(t, 0f, 1.3f, txt); c.restore(); txt.textSize = 4.2f
    }

    /**
     * Never consumes anything; all interaction arrives through the pointer methods.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean = false // touches pass through

    companion object {
        /** Signed offset of (x,y) from the arc's angular centre, folded into [-π, π]. */
        fun arcOffset(g: FloatArray, x: Float, y: Float): Double {
            // g holds centre x, centre y, radius, start and end angle. On an unrotated protractor
            // the middle is −π/2, so a point straight above the centre gives 0.
            var d = atan2((y - g[1]).toDouble(), (x - g[0]).toDouble()) - (g[3] + g[4]) / 2
            while (d > PI) d -= 2 * PI; while (d < -PI) d += 2 * PI
            return d
        }
        /** Angle on the arc closest to the grab, clamped to ±90° from its centre. */
        fun arcAngle(g: FloatArray, x: Float, y: Float) =
            ((g[3] + g[4]) / 2 + arcOffset(g, x, y).coerceIn(-PI / 2, PI / 2)).toFloat()
    }
}
