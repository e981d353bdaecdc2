/*
 * Turns touch pointers on a fixed-aspect page into edits of the current Page: ink strokes, erasing
 * that splits strokes, laser trails, strokes that follow instrument guides, hold-to-shape, and
 * lasso selection with move and resize. Each pointer id gets a Live record in `live`, and
 * onTouchEvent routes it through down, move, up or cancel according to its Kind. A finger landing
 * near strokes that have only just begun instead turns those pointers into a pan Gesture that
 * moves `rect`. Objects are stored as fractions of `rect`, so input goes through toPt or toPage
 * and drawing maps back through rect. The page is rasterized into `cache` whenever cacheDirty is
 * set, and onDraw copies it and then draws live strokes, guides, selection and badges on top. Undo
 * checkpoints are taken once per erase gesture or per move, and strokes committed while erasing
 * skip their own checkpoint.
 */
package com.brararix.solvboard.board

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import com.brararix.solvboard.model.ImageObj
import com.brararix.solvboard.model.Note
import com.brararix.solvboard.model.Obj
import com.brararix.solvboard.model.Page
import com.brararix.solvboard.model.Pt
import com.brararix.solvboard.model.RecognizedShape
import com.brararix.solvboard.model.ShapeRecognizer
import com.brararix.solvboard.model.StrokeObj
import com.brararix.solvboard.model.TextObj
import com.brararix.solvboard.model.Tool
import com.brararix.solvboard.model.box
import com.brararix.solvboard.model.duplicate
import com.brararix.solvboard.model.transformed
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The drawing surface: page cache, live ink overlay, instrument snapping,
 * hold-to-shape, erasing and selection.
 */
class BoardView(context: Context, private val cfg: BoardConfig) : View(context) {

    var note: Note = Note()
        set(v) {
            field = v
            // The selection is cleared directly, so the pageIndex setter's dropSelection finds it
            // empty and posts no selection callback.
            selection.clear()
            // This assigns the property, not the field, so the pageIndex setter runs: it clamps
            // the index, resets the view, reports zoom 1 and fires onPageChanged.
            pageIndex = 0
            pending = false
            rect.set(base)
            invalidateCache()
        }

    var pageIndex: Int = 0
        set(v) {
            // Clamps into the page list, so 7 on a three-page note becomes 2. The note must hold
            // at least one page, because an empty list gives the range 0..−1, which coerceIn
            // rejects.
            field = v.coerceIn(0, note.board1.size - 1)
            dropSelection()
            // Any pending post-gesture redraw is dropped, because invalidateCache below repaints
            // at once.
            pending = false
            rect.set(base)   // switching pages is a fresh view
            onZoom?.invoke(1f)
            invalidateCache(); onPageChanged?.invoke()
        }

    /**
     * Clamps again so that page stays valid even if board1 shrank after pageIndex was last set, as
     * happens between removeAt and the reassignment in deletePage.
     */
    val page: Page get() = note.board1[pageIndex.coerceIn(0, note.board1.size - 1)]

    var tool: Tool = Tool.Pen
    var penColor = Color.WHITE
    var penWidth = 5f
    /**
     * Read only in onSizeChanged, so a new value takes effect at the next size change.
     */
    var pageAspect: Float = 16f / 9f
    var autoShapes = false
    var holdSnap = true

    /** Whether a finger landing near freshly started strokes turns them into a pan gesture. */
    var fingerZoom = true

    /** Ids of the selected objects on the current page. */
    val selection = LinkedHashSet<String>()

    /** True while any pointer is drawing ink. */
    val inking: Boolean get() = live.values.any { it.kind == Kind.Ink }

    // ─── Callbacks ──────────────────────────────────────────────────────
    var onStrokeCommitted: ((StrokeObj) -> Unit)? = null
    /**
     * Receives the screen rectangle around the selection, or null when nothing is selected.
     */
    var onSelection: ((RectF?) -> Unit)? = null
    /** Fired after any edit of the page. */
    var onEdited: (() -> Unit)? = null
    var onPageChanged: (() -> Unit)? = null

    /**
     * Gets the first claim on every new pointer in down. A pointer it accepts is then routed to
     * its pointerMove and pointerUp.
     */
    var instruments: InstrumentLayer? = null
    var onZoom: ((Float) -> Unit)? = null
    /** Receives short usage event names. */
    var onStat: ((String) -> Unit)? = null
    /** Maps a touch point to an instrument guide (a segment or a 5-value arc), or null. */
    var snapper: ((Float, Float) -> FloatArray?)? = null

    // ─── Live stroke state (one entry per in-flight pointer) ────────────
    private enum class Kind { Ink, Erase, Hand, Laser, Ignore, Instrument, Lasso, Move, Resize }
    /**
     * Per-pointer state, of which each Kind uses only part. Ink uses stroke, snap, shape, origin,
     * held and hold. Lasso uses lasso. Move and Resize use base, start, box0 and moved. The
     * erasers use lastX, lastY and moved.
     */
    private class Live(
        val kind: Kind,
        val stroke: StrokeObj?,
        var lastX: Float = 0f, var lastY: Float = 0f,
        val stylus: Boolean = false
    ) {
        /**
         * Creation time, used by the 350 ms age limit in startGesture and by drawMs when an ink
         * stroke is committed.
         */
        val t0: Long = SystemClock.uptimeMillis()
        /**
         * Set by snapLive when the hold fires. From then on, move calls follow instead of adding
         * points.
         */
        var shape: RecognizedShape? = null
        /**
         * Centre of the recognized outline's bounding box in page fractions, the fixed point when
         * follow scales the shape.
         */
        var origin: Pt? = null
        /**
         * The freehand end at the moment of the hold. Its distance from origin is the reference
         * radius for follow's scale factor.
         */
        var held: Pt? = null
        var snap: FloatArray? = null      // instrument guide in screen px: [x1,y1,x2,y2] or an arc [cx,cy,r,dir,…]
        /**
         * addPoint moves arcA forward only in whole degrees, while arc0 keeps the starting angle
         * for the sweep that measure displays.
         */
        var arcA = 0f; var arc0 = 0f      // current and starting angle on an arc guide
        /**
         * Screen pixels as alternating x,y values, beginning with the down point.
         */
        val lasso = ArrayList<Float>()
        /**
         * The delayed snapLive runnable. It is created once and reposted each time the pen moves
         * far enough.
         */
        var hold: Runnable? = null
        /**
         * Where the hold timer was last restarted. Motion within 1.5 mm of this point does not
         * restart it.
         */
        var holdX = 0f
        var holdY = 0f
        /**
         * The selected objects as they were at selectDown, keyed by id. Each move rebuilds from
         * these, so transforms never compound.
         */
        var base: Map<String, Obj>? = null
        var start: Pt? = null
        var box0: FloatArray? = null
        /**
         * For erasers, whether lastX and lastY hold a previous position. For Move and Resize,
         * whether the 1.5 mm dead zone has been passed and the checkpoint taken.
         */
        var moved = false
    }
    /**
     * Keyed by pointer id, so several pens, fingers and erasers can work at once.
     */
    private val live = HashMap<Int, Live>()

    /** One checkpoint per erase gesture, taken at the first hit. */
    private var eraseCheckpointed = false

    /** Rasterized page; only the in-flight strokes are drawn over it each frame. */
    private var cache: Bitmap? = null
    private var cacheDirty = true
    /**
     * Screen x, y and uptime of each laser sample. onDraw discards entries older than 450 ms.
     */
    private val laserTrail = ArrayList<Triple<Float, Float, Long>>()
    private val laserPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 40, 40) }
    private val handPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.argb(160, 0xFF, 0xFF, 0xFF); strokeWidth = 3f
    }
    /**
     * Last position and radius of each erasing pointer, drawn as a ring. The entry is removed on
     * up or cancel.
     */
    private val handMarks = HashMap<Int, FloatArray>()
    /** Number of erasing pointers; strokes committed meanwhile skip the undo checkpoint. */
    private var erasing = 0

    /** Erase along the path from the pointer's previous position, in steps of half the radius. */
    private fun eraseTo(id: Int, x: Float, y: Float, e: MotionEvent, i: Int) {
        // Without the pointer's Live the call does nothing. The radius is half the configured
        // eraser diameter, or half the contact size for a hand if that is larger.
        val l = live[id] ?: return
        // The hand erases with at least its contact size.
        val r = if (l.kind == Kind.Hand) maxOf(cfg.eraserMm * cfg.pxPerMm / 2f, contactPx(e, i) / 2f)
            else  cfg.eraserMm * cfg.pxPerMm / 2f
        handMarks[id] = floatArrayOf(x, y, r)
        // On the first call there is no previous position, so the path collapses to the point
        // itself and a single ellipse is erased.
        val x0 = if (l.moved) l.lastX else x
        val y0 = if (l.moved) l.lastY else y
        val dx = x - x0; val dy = y - y0
        // The screen radius as fractions of page width and height. Because the page is not square,
        // a screen circle becomes an ellipse in page space.
        val rx = r / rect.width(); val ry = r / rect.height()
        // Steps spaced at most half a radius apart: a 30 px move with r = 10 gives ceil(30 / 5) =
        // 6 ellipses, and no motion still gives 1.
        val n = maxOf(1, Math.ceil(Math.hypot(dx.toDouble(), dy.toDouble()) / (r * 0.5)).toInt())
        var hit = false
        for (s in 1..n) {
            val f = s.toFloat() / n
            // Each step's centre is mapped to page fractions without the clamping that toPt
            // applies, so erasing also reaches the band above and below the page.
            if (eraseCircle((dx * f + x0 - rect.left) / rect.width(), (dy * f + y0 - rect.top) / rect.height(), rx, ry)) hit = true
        }
        l.lastX = x; l.lastY = y; l.moved = true
        // Only marks the cache stale; the callers invalidate the view.
        if (hit) { cacheDirty = true }
    }

    /** Erase one ellipse (page fractions): removes hit text boxes and splits strokes around the hit.
     *  The pieces lose their shape tag. */
    private fun eraseCircle(cx: Float, cy: Float, rx: Float, ry: Float): Boolean {
        // Collects the replacement object list in the original order.
        val out = ArrayList<Obj>(page.objects.size)
        var hit = false
        for (o in page.objects) {
            // Text boxes that are neither sticky nor locked are removed whole when the eraser
            // centre lies inside them; the radius is not used for them.
            if (o is TextObj && !o.sticky && !o.locked &&
                cx >= o.x && cx <= o.x + o.w && cy >= o.y && cy <= o.y + o.h) { hit = true; continue }
            // Other objects, locked strokes and empty strokes pass through untouched.
            if (o !is StrokeObj || o.locked || o.points.isEmpty()) { out.add(o); continue }
            val b = o.bounds()
            // The stroke's bounds [x, y, w, h] are grown by the radius, so strokes far from the
            // eraser skip the per-point work.
            if (cx < b[0] - rx || cx > b[0] + b[2] + rx || cy < b[1] - ry || cy > b[1] + b[3] + ry) { out.add(o); continue }
            // Densifies to half the smaller radius, so a segment crossing the ellipse has points
            // inside it even when its ends lie outside. For example, rx = 0.02 gives a spacing of
            // 0.01.
            val pts = densify(o.points, minOf(rx, ry) * 0.5f)
            val runs = ArrayList<List<Pt>>()
            var seg = ArrayList<Pt>()
            var cut = false
            for (pt in pts) {
                val dx = (pt.x - cx) / rx; val dy = (pt.y - cy) / ry
                // A point inside the ellipse ends the current run. Runs shorter than two points
                // are dropped, so isolated leftovers vanish.
                if (dx * dx + dy * dy <= 1f) { cut = true; if (seg.size >= 2) runs.add(seg); seg = ArrayList() }
                else seg.add(pt)
            }
            if (seg.size >= 2) runs.add(seg)
            // With no point inside, the same instance is kept unchanged.
            if (!cut) { out.add(o); continue }
            hit = true
            for ((k, r) in runs.withIndex()) {
                // Only the first piece is given the original id, so a selection of that id stays
                // on it. If every point was erased, runs is empty and the stroke disappears.
                val part = o.copyWith(r); part.shape = null; if (k == 0) part.id = o.id
                out.add(part)
            }
        }
        // Checkpoints once per gesture before the first change and then replaces the list without
        // checkpoints, so an entire erase drag undoes in one step.
        if (hit) { if (!eraseCheckpointed) { page.checkpoint(); eraseCheckpointed = true }; page.setNoCheckpoint(out) }
        return hit
    }

    /** Insert points so that consecutive points are at most maxPx apart. */
    private fun densify(pts: List<Pt>, maxPx: Float): List<Pt> {
        // With fewer than two points there is nothing to fill, and the input list itself is
        // returned.
        if (pts.size < 2) return pts
        val out = ArrayList<Pt>(pts.size * 2)
        out.add(pts[0])
        for (i in 1 until pts.size) {
            val a = pts[i - 1]; val b = pts[i]
            val d = Math.hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat()
            // The count of points to insert. For a gap d = 0.025 and maxPx = 0.01, n = 2 points go
            // in at 1/3 and 2/3, leaving gaps of about 0.0083. The unit is whatever the points
            // use; eraseCircle passes page fractions.
            val n = (d / maxPx).toInt()
            for (s in 1..n) {
                val f = s.toFloat() / (n + 1)
                out.add(Pt(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f))
            }
            out.add(b)
        }
        return out
    }
    private val selPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.rgb(0, 200, 225)
        pathEffect = DashPathEffect(floatArrayOf(18f, 12f), 0f)
    }
    private val lassoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.argb(200, 0, 200, 225); strokeJoin = Paint.Join.ROUND
    }
    private val handleFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0, 170, 190) }
    private val handleRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.WHITE }

    /** Marks the cache stale and redraws. */
    fun invalidateCache() { cacheDirty = true; invalidate() }

    // ─── Viewport: the page rectangle on screen; base is the unpanned fit ─

    private val rect = RectF()
    private val base = RectF()

    /**
     * Fits the page width first and falls back to fitting the height. On 1920 × 1200 at 16:9 the
     * page is 1920 × 1080, starting at y = 60. On 1000 × 500 the height 562.5 overflows, so the
     * page becomes 888.9 × 500, starting at x = 55.6.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // Fit the page aspect into the view, centred.
        var pw = w.toFloat(); var ph = w / pageAspect
        if (ph > h) { pw = pageAspect * h; ph = h.toFloat() }
        base.set((w - pw) / 2f, (h - ph) / 2f, (w + pw) / 2f, (h + ph) / 2f)
        // Any pan is discarded on resize.
        rect.set(base)
        // The old bitmap no longer matches the view size. ensureCache allocates a new one on the
        // next draw.
        cache?.recycle()
        cache = null
        cacheDirty = true
    }

    /**
     * Returns a copy, so callers cannot move the viewport.
     */
    fun pageRect(): RectF = RectF(rect)
    /** The drawable band: one page height above the page and two below it. */
    private val area: RectF get() = RectF(rect.left, rect.top - rect.height(), rect.right, rect.top + rect.height() * 3)
    val zoom: Float get() = if (base.width() > 0f) rect.width() / base.width() else 1f

    /** Return to the unpanned page. */
    fun resetView() {
        // Clears pending and cancels the delayed redraw before repainting directly, so the redraw
        // cannot run a second time afterwards.
        pending = false; removeCallbacks(redraw); rect.set(base); onZoom?.invoke(1f)
        invalidateCache(); notifySelection()
    }

    /**
     * Tap target around the zoom badge, set by drawZoom. It is null whenever the view is unpanned.
     */
    private var resetAt: RectF? = null

    // ─── Finger pan gesture: the cached bitmap is moved, then redrawn ────

    private class Gesture {
        val at = HashMap<Int, FloatArray>()   // pointer id → current x,y
        var cx = 0f; var cy = 0f              // centroid when the pointer set last changed
        /**
         * The page rect at the last rebase. Panning is measured relative to it.
         */
        val r0 = RectF()
    }
    /**
     * Non-null while a pan is in progress. Its pointers bypass move and up.
     */
    private var gesture: Gesture? = null

    /** After a gesture the full redraw waits a little. */
    private var pending = false
    /**
     * Does nothing if a new gesture has started in the meantime, or if settle or resetView already
     * handled the redraw.
     */
    private val redraw = Runnable {
        if (gesture == null && pending) { pending = false; cacheDirty = true; invalidate(); notifySelection() }
    }

    // ─── Pointer routing ─────────────────────────────────────────────────

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val g = gesture
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> down(e, e.actionIndex)
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until e.pointerCount) {
                    // Pointers in the gesture only update their stored position (the let block
                    // yields Unit, not null). Every other pointer goes to move.
                    g?.at?.get(e.getPointerId(i))?.let { it[0] = e.getX(i); it[1] = e.getY(i) }
                        ?: move(e, i)
                }
                // Applied once per event, after all positions have been updated.
                if (g != null) applyGesture(g)
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                // A pointer of the pan gesture leaves the gesture.
                g?.at?.remove(e.getPointerId(e.actionIndex))?.let {
                    // The remaining fingers are re-centred through rebase so that the page does
                    // not jump.
                    if (g.at.isEmpty()) endGesture() else rebase(g)
                    return true
                }
                // API 33+: a pointer lifted with FLAG_CANCELED is cancelled, not committed.
                if (e.actionMasked == MotionEvent.ACTION_POINTER_UP &&
                    Build.VERSION.SDK_INT >= 33 && (e.flags and MotionEvent.FLAG_CANCELED) != 0) {
                    cancel(e.getPointerId(e.actionIndex)); return true
                }
                // Routes the lifted pointer by its Live kind. Unknown ids return early inside up.
                up(e.getPointerId(e.actionIndex))
            }
            MotionEvent.ACTION_CANCEL -> {
                // Iterates over a copy, because cancel removes entries from live.
                live.keys.toList().forEach { cancel(it) }
                if (gesture != null) endGesture()
            }
        }
        return true
    }

    /**
     * Records the centroid and the current rect as the new reference for applyGesture.
     */
    private fun rebase(g: Gesture) {
        g.cx = g.at.values.map { it[0] }.average().toFloat()
        g.cy = g.at.values.map { it[1] }.average().toFloat()
        g.r0.set(rect)
    }

    /** A finger landing near strokes that have only just begun turns those pointers into a pan gesture. */
    private fun startGesture(e: MotionEvent, i: Int): Boolean {
        // Styluses, erasers and mice never start a pan.
        if (!fingerZoom || e.getToolType(i) != MotionEvent.TOOL_TYPE_FINGER) return false
        val id = e.getPointerId(i); val fx = e.getX(i); val fy = e.getY(i)

        // An extra finger joins a running gesture, and the reference is recomputed.
        gesture?.let { it.at[id] = floatArrayOf(fx, fy); rebase(it); return true }

        // Only pointers younger than 350 ms with fewer than 15 points qualify.
        val now = SystemClock.uptimeMillis()
        // 300 mm in pixels, e.g. 1800 px at 6 px/mm, so almost any nearby young stroke qualifies.
        val radius = cfg.pxPerMm * 300f
        val fingers = LinkedHashMap<Int, Live>()
        for ((pid, l) in live) {
            val idx = e.findPointerIndex(pid)
            // Skips pointers not present in this event, kinds other than ink, laser or lasso, and
            // pointers that are 350 ms old or older.
            if (idx < 0 || (l.kind != Kind.Ink && l.kind != Kind.Laser && l.kind != Kind.Lasso) || now - l.t0 >= 350) continue
            val nPts = l.stroke?.points?.size ?: 0
            if (nPts < 15 && Math.hypot((e.getX(idx) - fx).toDouble(), (e.getY(idx) - fy).toDouble()) < radius) fingers[pid] = l
        }
        if (fingers.isEmpty()) return false

        removeCallbacks(redraw)
        // With no redraw pending, the cache is brought up to date and shot records the rect it was
        // drawn at. If a redraw is pending, the previous gesture's cache and shot are kept, since
        // the cache still shows the page at shot.
        if (!pending) { ensureCache(); shot.set(rect) } else pending = false
        val g = Gesture()
        for (pid in fingers.keys) {
            // Those pointers' Live entries are discarded without committing, so their strokes are
            // dropped and their hold timers cancelled.
            live.remove(pid)?.hold?.let { removeCallbacks(it) }
            val k = e.findPointerIndex(pid)
            g.at[pid] = floatArrayOf(e.getX(k), e.getY(k))
        }
        g.at[id] = floatArrayOf(fx, fy)
        gesture = g; rebase(g)
        onStat?.invoke("page.gesture")
        return true
    }

    /**
     * mx and my are the current finger centroid, compared with the centroid stored at rebase.
     */
    private fun applyGesture(g: Gesture) {
        val mx = g.at.values.map { it[0] }.average().toFloat()
        val my = g.at.values.map { it[1] }.average().toFloat()
        // The size is kept equal to r0's, so the gesture only translates.
        val nw = g.r0.width(); val nh = g.r0.height()
        // Keeps the page point that was under the old centroid under the new one. With cx = 500,
        // r0.left = 100 and mx = 560, left = 160.
        val left = mx - (g.cx - g.r0.left)
        val top = my - (g.cy - g.r0.top)
        // A page no wider than the view stays centred; a wider one is held so that it covers the
        // view. Vertically, top ranges from height − 3·nh to nh, matching the band one page above
        // and two below. Right and bottom are set on the next line.
        rect.set(if (nw <= width) (width - nw) / 2f else left.coerceIn(width - nw, 0f),
                 top.coerceIn(height - nh * 3f, nh),
                 0f, 0f)
        rect.right = rect.left + nw; rect.bottom = rect.top + nh
        onZoom?.invoke(zoom); invalidate()
    }

    /** Ends the gesture; the full redraw follows after a short delay. */
    private fun endGesture() { gesture = null; pending = true; removeCallbacks(redraw); postDelayed(redraw, 250); invalidate() }
    /** Runs a pending redraw right away. */
    private fun settle() { if (pending) { removeCallbacks(redraw); redraw.run() } }

    /** Page rect at the moment the cache was taken for a gesture. */
    private val shot = RectF()
    /** Renders the page into the cache bitmap when it is stale. */
    private fun ensureCache(): Bitmap? {
        // Before layout there is no size, and onDraw draws nothing.
        if (width <= 0 || height <= 0) return null
        var c = cache
        // Reallocated whenever the view size has changed since the last render.
        if (c == null || c.width != width || c.height != height) {
            c?.recycle(); c = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            cache = c; cacheDirty = true
        }
        if (cacheDirty) {
            val cv = Canvas(c!!)
            // Black outside the band, then the background from one page height above to three
            // below.
            cv.drawColor(Color.BLACK)
            val band = area
            cv.save(); cv.clipRect(band)
            PageRenderer.drawBackgroundTall(cv, note, page, rect, PageRenderer.TOP, PageRenderer.BOTTOM)
            // The largest background image covering more than 20% of the page decides the lightness.
            val bgOnly = page.objects.filterIsInstance<ImageObj>().filter { it.bg }
                .maxByOrNull { it.w * it.h }
                ?.takeIf { it.w * it.h > 0.2f }
            // The background image's screen rectangle, or the page rect when there is none, used
            // as the area to sample for lightness.
            val bgRect = bgOnly?.let {
                val l = rect.left + it.x * rect.width(); val t = rect.top + it.y * rect.height()
                val rr = rect.left + (it.x + it.w) * rect.width(); val b = rect.top + (it.y + it.h) * rect.height()
                RectF(l, t, rr, b)
            } ?: rect
            // Without a background image, sample the plain background before the ink is drawn.
            if (bgOnly == null) { checkLight(c, bgRect) }
            PageRenderer.drawContent(cv, note, page, rect, selection)
            // With a background image, sampling happens after the content, so ink over the image
            // is counted too.
            if (bgOnly != null) { checkLight(c, bgRect) }
            cv.restore()
            cacheDirty = false
        }
        return c
    }

    /** Whether the page under the ink is light. */
    var pageIsLight = false
        private set
    var onLightChanged: ((Boolean) -> Unit)? = null

    /**
     * The callback is posted, so it runs after the current draw rather than inside it.
     */
    private fun checkLight(b: Bitmap, r: RectF) {
        val light = lightAt(b, r)
        if (light != pageIsLight) { pageIsLight = light; post { onLightChanged?.invoke(light) } }
    }

    /**
     * Averages a 7 × 7 grid at the eighths of r, with the luma weights 0.299, 0.587 and 0.114. A
     * mean above 150 of 255 is light, so mid grey at 128 is dark. Coordinates are clamped, so a
     * rect partly off screen samples edge pixels.
     */
    private fun lightAt(b: Bitmap, r: RectF): Boolean {
        var sum = 0.0; var n = 0
        for (ix in 1 until 8) for (iy in 1 until 8) {
            val c = b.getPixel((r.left + r.width() * ix / 8f).toInt().coerceIn(0, b.width - 1),
                               (r.top + r.height() * iy / 8f).toInt().coerceIn(0, b.height - 1))
            sum += 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c); n++
        }
        return sum / n > 150
    }

    override fun onDraw(c: Canvas) {
        if (gesture != null || pending) {
            // Without a cache there is nothing to move, and nothing is drawn.
            val c2 = cache ?: return
            // During a gesture the background is drawn fresh and the cached page is moved over it.
            c.drawColor(Color.BLACK)
            c.save(); c.clipRect(area)
            PageRenderer.drawBackgroundTall(c, note, page, rect, PageRenderer.TOP, PageRenderer.BOTTOM)
            c.restore()
            // Maps the page as it was cached at shot onto the current rect. With shot.left = 100
            // and rect.left = 160, the bitmap shifts 60 px right.
            val s = rect.width() / shot.width(); val m = Matrix()
            m.setScale(s, s); m.postTranslate(rect.left - shot.left * s, rect.top - shot.top * s)
            c.drawBitmap(c2, m, null)
            drawZoom(c)
            return
        }
        val c2 = ensureCache() ?: return
        c.drawBitmap(c2, 0f, 0f, null)
        // Instrument guides of the live strokes.
        for (l in live.values) {
            val sn = l.snap ?: continue
            snapPaint.strokeWidth = cfg.pxPerMm * 1.2f
            // A five-value guide is drawn as a half circle starting at angle sn[3] (radians,
            // converted to degrees); other guides are drawn as a segment.
            if (sn.size == 5) c.drawArc(sn[0] - sn[2], sn[1] - sn[2], sn[0] + sn[2], sn[1] + sn[2],
                Math.toDegrees(sn[3].toDouble()).toFloat(), 180f, false, snapPaint)
            else c.drawLine(sn[0], sn[1], sn[2], sn[3], snapPaint)
        }
        c.save(); c.clipRect(area)
        // Measure badges come before the strokes, so the ink covers them.
        for (l in live.values) measure(c, l)     // under the strokes
        // Selected objects are drawn again on top.
        if (selection.isNotEmpty())
            // Redrawn in page order over the cached page, beneath the live strokes.
            for (o in page.objects) if (selection.contains(o.id)) PageRenderer.drawObject(c, o, rect, note)
        for (l in live.values) l.stroke?.let { PageRenderer.drawStroke(c, it, rect) }
        c.restore(); drawSelection(c)
        // Rings showing each eraser's current reach.
        for (m in handMarks.values) c.drawCircle(m[0], m[1], m[2], handPaint)
        drawZoom(c)
        // Laser: fading trail.
        if (laserTrail.isNotEmpty()) {
            val now = SystemClock.uptimeMillis()
            // Samples expire after 450 ms. Alpha falls linearly to 0 at 450 ms, while the radius
            // shrinks from 14 px to 14·(1 − 450/700) ≈ 5 px.
            laserTrail.removeAll { now - it.third > 450 }
            for ((x, y, t0) in laserTrail) {
                val age = (now - t0).toFloat()
                laserPaint.alpha = (255 * (1f - age / 450f)).toInt().coerceIn(0, 255)
                c.drawCircle(x, y, 14f * (1f - age / 700f), laserPaint)
            }
            // Keeps animating the fade without further touch events while any sample remains.
            if (laserTrail.isNotEmpty()) postInvalidateOnAnimation()
        }
    }

    /** Zoom badge at the top while the view is moved; tapping it resets the view. */
    private fun drawZoom(c: Canvas) {
        // RectF equality compares coordinates, so the badge shows only while the view differs from
        // the fitted page.
        if (rect == base) { resetAt = null; return }
        val u = cfg.pxPerMm * maxOf(1f, labelScale * 0.8f)
        badgeText.textSize = 5f * u
        // For example, zoom 1 reads "100%   ⟲".
        val t = "${Math.round(zoom * 100)}%   ⟲"
        val w = badgeText.measureText(t) + 8f * u; val h = 10f * u
        val x = (width - w) / 2f; val y = 3f * u
        c.drawRoundRect(x, y, x + w, y + h, h / 2f, h / 2f, badgeBg)
        c.drawText(t, x + 4f * u, y + h / 2f - (badgeText.descent() + badgeText.ascent()) / 2f, badgeText)
        // The tap area is the badge grown by y = 3u on every side, so its top reaches the screen
        // edge.
        resetAt = RectF(x - y, y - y, x + w + y, y + h + y)
    }

    /** Badge for a snapped stroke: length in cm and angle, or the sweep of an arc. */
    private fun measure(c: Canvas, l: Live) {
        // Only snapped ink strokes are measured.
        val sn = l.snap ?: return       // only snapped strokes
        val s = l.stroke ?: return
        val pts = s.points
        if (pts.size < 2) return
        val u = cfg.pxPerMm
        val a = pts.first(); val b = pts.last()
        val f = u * maxOf(1f, labelScale * 0.8f)
        val sx = rect.left + a.x * rect.width(); val sy = rect.top + a.y * rect.height()
        val ex = rect.left + b.x * rect.width(); val ey = rect.top + b.y * rect.height()
        val text = if (sn.size == 5) {
            // An arc measures its sweep.
            val sweep = Math.abs(l.arcA - l.arc0)
            "%d°".format(Math.round(Math.toDegrees(sweep.toDouble())))
        } else {
            // Pixels to centimetres: 600 px at 6 px/mm is 100 mm, shown as 10.0 cm.
            val cm = Math.hypot(((ex - sx).toDouble()), (ey - sy).toDouble()) / u / 10.0
            // Screen y grows downward, so it is negated and a stroke towards the upper right reads
            // as a positive angle.
            var ang = Math.toDegrees(Math.atan2(-(ey - sy).toDouble(), (ex - sx).toDouble()))
            // Folds the angle into [0, 180), so direction does not matter: −30° becomes 150°. The
            // later % 180 turns 179.6°, rounded to 180, into 0.
            if (ang < 0) ang += 180; if (ang >= 180) ang -= 180
            "%.1f cm  ·  %d°".format(Locale.ROOT, cm, Math.round(ang) % 180)
        }
        // The badge follows the stroke's end point.
        badge(c, text, ex, ey, f)
    }

    private val snapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(150, 0, 200, 220); style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val badgeBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(215, 15, 23, 42) }
    private val badgeText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; typeface = Typeface.DEFAULT_BOLD }

    /** Label size multiplier. */
    var labelScale = 1f

    /** Draws a rounded label above (x, y), kept on screen; [mm] is the pixel size of one label unit. */
    fun badge(c: Canvas, text: String, x: Float, y: Float, mm: Float) {
        // mm is the size unit: text is 5 units, the badge 8.5 units tall with a margin of 2.
        badgeText.textSize = 5f * mm
        val w = badgeText.measureText(text) + 5f * mm; val h = 8.5f * mm
        val margin = 2f * mm
        // Centred on x but kept between the margins. maxOf keeps the range valid when the badge is
        // wider than the view.
        val bx = (x - w / 2f).coerceIn(margin, maxOf(margin, width - w - margin))
        // Placed 9 units above the point and clamped to the top margin, where it may cover the
        // point.
        val by = (y - h - 9f * mm).coerceAtLeast(margin)
        c.drawRoundRect(bx, by, bx + w, by + h, h / 2f, h / 2f, badgeBg)
        c.drawText(text, bx + 2.5f * mm, by + h / 2f - (badgeText.descent() + badgeText.ascent()) / 2f, badgeText)
    }

    /** Screen point → page fraction. */
    private fun toPage(x: Float, y: Float) = Pt((x - rect.left) / rect.width(), (y - rect.top) / rect.height())

    /**
     * The larger contact axis, used for palm and hand detection and the hand eraser's radius.
     */
    private fun contactPx(e: MotionEvent, i: Int): Float =
        maxOf(e.getTouchMajor(i), e.getTouchMinor(i))

    /** Routes a new pointer: reset badge, pan gesture, instruments, palm rejection,
     *  selection, erasing, laser or ink. */
    private fun down(e: MotionEvent, i: Int) {
        // A badge tap, then the gesture check, then instruments all take the pointer before any
        // tool-specific routing.
        val id = e.getPointerId(i); val x = e.getX(i); val y = e.getY(i)
        val toolType = e.getToolType(i); val isStylus = toolType == MotionEvent.TOOL_TYPE_STYLUS
        // A tap on the zoom badge resets the view.
        resetAt?.let { if (live.isEmpty() && gesture == null && it.contains(x, y)) { resetView(); onStat?.invoke("page.reset"); return } }
        if (startGesture(e, i)) { invalidate(); return }
        // Runs a pending redraw now, so new ink lands on an up-to-date cache.
        settle()
        // Instruments take the touch first.
        if (instruments?.pointerDown(id, x, y, toolType, contactPx(e, i)) == true) {
            // An Instrument Live only marks routing; the instrument layer keeps its own state.
            live[id] = Live(Kind.Instrument, null); invalidate(); return
        }
        // While a stylus draws, a large finger contact is a palm.
        if (toolType == MotionEvent.TOOL_TYPE_FINGER && live.values.any { it.stylus }) {
            val major = contactPx(e, i)
            // Only when a stylus is already drawing does a finger contact of 10 mm or more become
            // an ignored palm.
            if (major >= cfg.pxPerMm * 10f) { live[id] = Live(Kind.Ignore, null); onStat?.invoke("palm.ignored"); return }
        }
        // A finger contact of hand size erases.
        val hand = toolType == MotionEvent.TOOL_TYPE_FINGER && contactPx(e, i) >= cfg.handEraserMm * cfg.pxPerMm
        // A contact of handEraserMm or more makes the finger a hand eraser. The Select tool takes
        // every other pointer unless it is a pen's eraser end or a hand.
        if (tool == Tool.Select && toolType != MotionEvent.TOOL_TYPE_ERASER && !hand) { selectDown(id, x, y); invalidate(); return }
        val kind = when {
            // Pen end = eraser, whatever the tool.
            toolType == MotionEvent.TOOL_TYPE_ERASER -> Kind.Erase
            hand -> Kind.Hand
            tool == Tool.Eraser -> Kind.Erase
            tool == Tool.Laser -> Kind.Laser
            else -> Kind.Ink
        }
        when (kind) {
            Kind.Ink -> {
                // Any tool other than Highlighter draws with the pen.
                val s = StrokeObj(penColor, penWidth,
                    if (tool == Tool.Highlighter) Tool.Highlighter else Tool.Pen,
                    mutableListOf(toPt(x, y)))
                val l = Live(Kind.Ink, s, x, y, isStylus)
                live[id] = l
                // Holding the stylus primary button suppresses snapping to instrument guides.
                val sn = if ((e.buttonState and MotionEvent.BUTTON_STYLUS_PRIMARY) == 0) snapper?.invoke(x, y) else null
                if (sn != null) {
                    // The stroke follows an instrument guide.
                    l.snap = sn; s.fromTool = true
                    // On an arc, the start angle is recorded in both arcA and arc0, and the first
                    // point moves onto the arc. Otherwise it is projected onto the segment.
                    if (sn.size == 5) { l.arcA = InstrumentLayer.arcAngle(sn, x, y); l.arc0 = l.arcA; (s.points as MutableList<Pt>)[0] = onArc(sn, l.arcA); onStat?.invoke("snap.arc") }
                    else { (s.points as MutableList<Pt>)[0] = project(sn, x, y).let { toPt(it[0], it[1]) }; onStat?.invoke("snap") }
                }
                else armHold(id, l, x, y)
                onStat?.invoke(if (isStylus) "stroke.stylus" else if (toolType == MotionEvent.TOOL_TYPE_FINGER) "stroke.finger" else "stroke.other")
            }
            Kind.Erase, Kind.Hand -> {
                // The first eraser of an overlapping group resets the flag, so all of them share a
                // single checkpoint.
                if (erasing == 0) eraseCheckpointed = false
                erasing++
                live[id] = Live(kind, null, x, y); onStat?.invoke(if (kind == Kind.Hand) "erase.hand" else if (toolType == MotionEvent.TOOL_TYPE_ERASER) "erase.penend" else "erase.tool")
                // Erases immediately at the down point.
                eraseTo(id, x, y, e, i)
            }
            Kind.Laser -> { live[id] = Live(kind, null, x, y); laserTrail.add(Triple(x, y, SystemClock.uptimeMillis())); invalidate() }
            else -> live[id] = Live(kind, null)
        }
        invalidate()
    }

    private fun move(e: MotionEvent, i: Int) {
        val id = e.getPointerId(i)
        val l = live[id] ?: return
        when (l.kind) {
            Kind.Ink -> {
                // A finger whose contact grows to hand size turns into the hand eraser.
                if (e.getToolType(i) == MotionEvent.TOOL_TYPE_FINGER &&
                    contactPx(e, i) >= cfg.handEraserMm * cfg.pxPerMm) {
                    // The in-progress stroke is dropped without committing. Its hold runnable may
                    // still fire, but the identity check in armHold stops it acting.
                    live.remove(id)
                    if (erasing == 0) eraseCheckpointed = false
                    erasing++
                    live[id] = Live(Kind.Hand, null, e.getX(i), e.getY(i))
                    eraseTo(id, e.getX(i), e.getY(i), e, i)
                    invalidate(); return
                }
                // After a hold the drag resizes the recognized shape.
                if (l.shape != null) { follow(l, e.getX(i), e.getY(i)); invalidate(); return }
                // From here on, the stroke is either free or snapped.
                val s = l.stroke!!
                val pts = s.points as MutableList<Pt>
                // Historical samples first, so fast strokes keep their detail.
                for (h in 0 until e.historySize) addPoint(l, pts, e.getHistoricalX(i, h), e.getHistoricalY(i, h))
                addPoint(l, pts, e.getX(i), e.getY(i))
                // Snapped strokes never turn into shapes.
                if (l.snap == null) armHold(id, l, e.getX(i), e.getY(i))
                invalidate()
            }
            Kind.Erase, Kind.Hand -> {
                // Every historical sample erases too, so fast swipes leave no gaps.
                for (h in 0 until e.historySize) eraseTo(id, e.getHistoricalX(i, h), e.getHistoricalY(i, h), e, i)
                eraseTo(id, e.getX(i), e.getY(i), e, i)
                invalidate()
            }
            Kind.Laser -> { laserTrail.add(Triple(e.getX(i), e.getY(i), SystemClock.uptimeMillis())); invalidate() }
            Kind.Instrument -> instruments?.pointerMove(id, e.getX(i), e.getY(i))
            Kind.Lasso, Kind.Move, Kind.Resize -> selectMove(l, e.getX(i), e.getY(i))
            Kind.Ignore -> {}
        }
    }

    /** Commits a stroke given in screen points with the current pen. */
    fun addScreenStroke(pts: List<PointF>) {
        // Fewer than two points are ignored.
        if (pts.size < 2) return
        val t = if (tool == Tool.Highlighter) Tool.Highlighter else Tool.Pen
        val s = StrokeObj(penColor, penWidth, t, pts.map { toPt(it.x, it.y) }.toMutableList())
        // Marks the stroke as tool-made, so commit does not run auto shape recognition on it.
        s.fromTool = true
        commit(s)
    }

    /** Arms the hold timer that turns a paused pen stroke into a shape. */
    private fun armHold(id: Int, l: Live, x: Float, y: Float) {
        // Only for the pen tool, with holdSnap enabled, and only until a shape exists.
        if (!holdSnap || tool != Tool.Pen || l.shape != null) return
        // The runnable is created once. Checking that live[id] is still this Live stops it acting
        // on a pointer that ended or was replaced.
        val fire = l.hold ?: Runnable { if (live[id] === l) snapLive(l) }.also { l.hold = it }
        if (hypot((x - l.holdX).toDouble(), (y - l.holdY).toDouble()) < cfg.pxPerMm * 1.5) {
            // Within 1.5 mm of the last restart, the timer keeps running once the stroke has more
            // than two points.
            if (l.stroke!!.points.size > 2) return    // small jitter does not restart the timer
        }
        l.holdX = x; l.holdY = y
        // The shape appears after 520 ms without significant motion.
        removeCallbacks(fire); postDelayed(fire, 520)
    }

    /** Closest point on the segment [x1,y1,x2,y2] to (x,y). */
    private fun project(s: FloatArray, x: Float, y: Float): FloatArray {
        val dx = s[2] - s[0]; val dy = s[3] - s[1]
        // The projection parameter clamped to the segment ends. For the segment (0,0)–(10,0) and
        // the point (12,3), t = 1.2 is clamped to 1, giving (10,0).
        val t = (((x - s[0]) * dx + (y - s[1]) * dy) / (dx * dx + dy * dy)).coerceIn(0f, 1f)
        return floatArrayOf(s[0] + t * dx, s[1] + t * dy)
    }

    /** Point at angle [a] on the arc guide [cx,cy,r,…], as a page fraction. */
    private fun onArc(g: FloatArray, a: Float): Pt =
        toPt(g[0] + g[2] * cos(a), g[1] + g[2] * sin(a))

    private fun addPoint(l: Live, pts: MutableList<Pt>, x: Float, y: Float) {
        val sn = l.snap
        if (sn?.size == 5) {
            val a = InstrumentLayer.arcAngle(sn, x, y)
            // Only whole degrees are added. Smaller moves return without updating arcA, so they
            // accumulate. Going from 0.30 to 0.36 rad (3.4°) adds 3 points.
            val n = (abs(a - l.arcA) / Math.toRadians(1.0)).toInt(); if (n == 0) return
            for (s in 1..n) pts.add(onArc(sn, l.arcA + (a - l.arcA) * s / n))   // one point per degree
            l.arcA = a
            return
        }
        if (sn != null) {
            // A snapped line keeps only its two ends.
            val p = project(sn, x, y).let { toPt(it[0], it[1]) }
            // The first projected sample becomes the end point, and later ones replace it.
            if (pts.size < 2) pts.add(p) else pts[1] = p; return
        }
        // Free ink skips samples closer than 2 px to the last kept one.
        if (hypot((x - l.lastX).toDouble(), (y - l.lastY).toDouble()) < 2) return
        l.lastX = x; l.lastY = y; pts.add(toPt(x, y))
    }

    private fun up(id: Int) {
        val l = live.remove(id) ?: return
        handMarks.remove(id)
        l.hold?.let { removeCallbacks(it) }
        when (l.kind) {
            // Records how long the stroke took to draw before committing it.
            Kind.Ink -> commit(l.stroke!!.apply { drawMs = (SystemClock.uptimeMillis() - l.t0).toInt() })
            // When the last eraser lifts, the counter settles at zero, the page is redrawn and
            // onEdited fires once for the whole erase.
            Kind.Erase, Kind.Hand -> if (--erasing <= 0) { erasing = 0; cacheDirty = true; onEdited?.invoke() }
            Kind.Instrument -> instruments?.pointerUp(id, false)
            Kind.Lasso, Kind.Move, Kind.Resize -> selectUp(l)
            else -> {}
        }
        invalidate()
    }

    private fun cancel(id: Int) {
        val l = live.remove(id) ?: return
        handMarks.remove(id)
        l.hold?.let { removeCallbacks(it) }
        // Moved or resized objects keep their dragged position; only the cache and the selection
        // box are refreshed.
        if (l.kind == Kind.Move || l.kind == Kind.Resize) { invalidateCache(); notifySelection() }
        if (l.kind == Kind.Erase || l.kind == Kind.Hand) {
            erasing--; if (erasing < 0) erasing = 0; cacheDirty = true; onEdited?.invoke()
        }
        // The true flag tells the instrument layer that the pointer was cancelled.
        if (l.kind == Kind.Instrument) instruments?.pointerUp(id, true)
        onStat?.invoke("cancel"); invalidate()
    }

    /**
     * Empty strokes are never added.
     */
    private fun commit(s: StrokeObj) {
        if (s.points.isEmpty()) return
        // Auto shapes only for free pen strokes that don't look like writing.
        if (autoShapes && s.tool == Tool.Pen && !s.fromTool && s.shape == null && !looksLikeHandwriting(s.points)) {
            // Only free pen strokes that do not look like writing are checked. A recognized stroke
            // is replaced by the shape outline and tagged with its kind.
            ShapeRecognizer.recognize(s.points, aspect())?.let {
                s.points = it.outline; s.shape = it.kind
                onStat?.invoke("shape.auto.${it.kind}")
            }
        }
        // While an eraser is active, no checkpoint is taken, so the erase gesture's checkpoint
        // covers this stroke too.
        if (erasing > 0) page.setNoCheckpoint(page.objects + s) else page.add(s)
        // Incremental: rasterize only what was added instead of repainting the page.
        val cached = cache
        // Draws only the new stroke into a current cache. If the cache is stale or missing, a full
        // render happens on the next draw.
        if (cached != null && !cacheDirty) { val cv = Canvas(cached); cv.save(); cv.clipRect(area); PageRenderer.drawStroke(cv, s, rect); cv.restore() } else cacheDirty = true
        onEdited?.invoke()
        onStrokeCommitted?.invoke(s)
    }

    /** Screen point → page fraction, clamped to the drawable band. */
    private fun toPt(x: Float, y: Float) =
        Pt(
            ((x - rect.left) / rect.width()).coerceIn(0f, 1f),
            ((y - rect.top) / rect.height()).coerceIn(PageRenderer.TOP, PageRenderer.BOTTOM))

    /**
     * Page width over height, used to scale x so that distances in page fractions match on screen.
     */
    private fun aspect(): Double = (rect.width() / rect.height()).toDouble()

    /** Tiny strokes, or strokes with at least two small neighbours among the last ten, count as writing. */
    private fun looksLikeHandwriting(pts: List<Pt>): Boolean {
        val aspect = aspect()
        // y starts from extreme values because strokes may lie in the band above or below the page.
        var x1 = 1f; var y1 = Float.MAX_VALUE; var x2 = 0f; var y2 = -Float.MAX_VALUE
        for (p in pts) { x1 = minOf(x1, p.x); y1 = minOf(y1, p.y); x2 = maxOf(x2, p.x); y2 = maxOf(y2, p.y) }
        // Measures the diagonal with x scaled to height units. On 16:9, a stroke 0.03 wide and
        // 0.03 tall gives hypot(0.053, 0.03) ≈ 0.061 < 0.07, so it counts as writing.
        if (hypot((x2 - x1) * aspect, (y2 - y1).toDouble()) < 0.07) return true   // a dot is writing
        var near = 0
        // Looks only at the ten most recent strokes.
        for (o in page.strokes.asReversed().take(10)) {
            val b = o.bounds()
            // A neighbour counts if it is small (diagonal under 0.10) and its bounds overlap this
            // stroke's bounds grown by 0.06 on each side.
            if (hypot(b[2] * aspect, b[3].toDouble()) < 0.10 &&
                b[0] < x2 + 0.06f && b[0] + b[2] > x1 - 0.06f &&
                b[1] < y2 + 0.06f && b[1] + b[3] > y1 - 0.06f) near++
        }
        return near >= 2
    }

    /** The pen paused: replace the stroke with its recognized shape, or a straight line.
     *  Further motion resizes it. */
    private fun snapLive(l: Live) {
        val s = l.stroke ?: return
        val pts = s.points
        // Needs at least three points, and strokes that look like writing stay freehand.
        if (pts.size < 3) return
        if (looksLikeHandwriting(pts)) return
        val aspect = aspect()
        // If no shape is recognized, a long and fairly straight stroke becomes a line.
        val rec = ShapeRecognizer.recognize(pts, aspect) ?: run {
            var len = 0.0
            for (i in 1 until pts.size) len += hypot((pts[i].x - pts[i - 1].x) * aspect, (pts[i].y - pts[i - 1].y).toDouble())
            val end = pts.last()
            val gap = hypot((end.x - pts[0].x) * aspect, (end.y - pts[0].y).toDouble())
            // The straightness test: with a path length of 0.5, a gap of 0.3 becomes a line (0.3 ≥
            // 0.275), while a gap of 0.2 stays freehand.
            if (gap < 0.10 || gap < len * 0.55) return   // not straight enough: leave it freehand
            // The fallback line runs from the first point to the end as adjusted by snapLineEnd.
            RecognizedShape("line", listOf(pts[0], ShapeRecognizer.snapLineEnd(pts[0], pts.last(), aspect)))
        }
        l.held = pts.last()                 // the freehand end, to measure the drag
        // The stroke shows the outline right away, and the Live keeps the recognized shape so
        // follow can work from it.
        s.points = rec.outline; s.shape = rec.kind; l.shape = rec
        var minX = 1f; var minY = Float.MAX_VALUE; var maxX = 0f; var maxY = -Float.MAX_VALUE
        for (p in rec.outline) { minX = minOf(minX, p.x); minY = minOf(minY, p.y); maxX = maxOf(maxX, p.x); maxY = maxOf(maxY, p.y) }
        l.origin = Pt((minX + maxX) / 2f, (minY + maxY) / 2f)
        onStat?.invoke("shape.hold.${rec.kind}")
        // Vibrates to signal that the shape took over.
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        invalidate()
    }

    /** Drag after a hold: lines and arrows follow the pointer, other shapes scale about their centre. */
    private fun follow(l: Live, x: Float, y: Float) {
        val s = l.stroke ?: return
        val rec = l.shape ?: return
        val p = toPage(x, y)
        val aspect = aspect()
        // Lines keep their start and end at the pointer through snapLineEnd. Arrows are rebuilt
        // from their start to the pointer.
        when (rec.kind) {
            "line" -> s.points = listOf(rec.outline[0], ShapeRecognizer.snapLineEnd(rec.outline[0], p, aspect))
            "arrow" -> s.points = ShapeRecognizer.arrowOutline(rec.outline[0], p, aspect)
            else -> {
                val o = l.origin ?: return; val held = l.held ?: return
                // The reference radius from the centre to where the pen paused. Below 1e-4 the
                // scale is undefined and the drag is ignored.
                val r0 = hypot((held.x - o.x) * aspect, (held.y - o.y).toDouble())
                if (r0 < 1e-4) return
                // With held 0.1 from the origin and the pointer 0.25 away, k = 2.5. k is clamped
                // to between 0.2 and 6.
                val k = hypot((p.x - o.x) * aspect, (p.y - o.y).toDouble()).div(r0).coerceIn(0.2, 6.0).toFloat()
                // Always scales the recognized outline, not the current points, so repeated moves
                // do not compound.
                s.points = rec.outline.map { Pt(o.x + (it.x - o.x) * k, o.y + (it.y - o.y) * k) }
            }
        }
    }

    // ─── Pages and history ───────────────────────────────────────────────

    fun undo() {
        // The selection is dropped because ids may no longer exist after undo.
        if (page.undo()) { dropSelection(); invalidateCache(); onEdited?.invoke() }
    }

    fun redo() {
        if (page.redo()) { dropSelection(); invalidateCache(); onEdited?.invoke() }
    }

    /**
     * Drops the selection before the page empties.
     */
    fun clearPage() {
        dropSelection(); page.clear(); invalidateCache(); onEdited?.invoke()
    }

    fun nextPage() { if (pageIndex < note.board1.size - 1) pageIndex = pageIndex + 1 }

    fun prevPage() { if (pageIndex > 0) pageIndex = pageIndex - 1 }

    /** Inserts a page with the current template after the current one. */
    fun newPage() {
        // The new page takes the current page's template and goes right after it. The setter then
        // switches to it.
        note.board1.add(pageIndex + 1, Page(template = page.template))
        pageIndex = pageIndex + 1
        onEdited?.invoke()
    }

    /** Deletes the current page; the last page is only cleared. */
    fun deletePage() {
        if (note.board1.size > 1) {
            note.board1.removeAt(pageIndex)
            // Deleting the last page in the list moves to the new last page. The assignment runs
            // the setter even when the index is unchanged.
            pageIndex = pageIndex.coerceAtMost(note.board1.size - 1)
            onEdited?.invoke()
        } else clearPage()
    }

    // ─── Selection: tap / lasso / drag and resize ────────────────────────

    /** Resize handle radius. */
    private val handleR get() = cfg.pxPerMm * 9f

    fun selectedObjects(): List<Obj> = page.objects.filter { selection.contains(it.id) }

    /**
     * Replaces the selection and repaints the cache.
     */
    fun select(ids: Collection<String>) {
        selection.clear(); selection.addAll(ids)
        invalidateCache(); notifySelection()
    }

    fun clearSelection() { if (selection.isNotEmpty()) select(emptyList()) }

    /**
     * The notification is posted rather than called directly, so it runs after the current setter
     * finishes.
     */
    private fun dropSelection() {
        if (selection.isNotEmpty()) { selection.clear(); post { notifySelection() } }
    }

    /** Adds an object to the page, selecting it by default. */
    fun addObject(o: Obj, selectIt: Boolean = true) {
        page.add(o)
        if (selectIt) select(listOf(o.id)) else invalidateCache()
        onEdited?.invoke()
    }

    /** One edit for all selected objects; null deletes it. */
    fun editSelected(f: (Obj) -> Obj?) {
        // Rebuilds the list in order. Objects mapped to null are removed.
        if (selection.isEmpty()) return
        val next = ArrayList<Obj>()
        for (o in page.objects) {
            val r = if (selection.contains(o.id)) f(o) else o
            if (r != null) next.add(r)
        }
        page.set(next)
        // Drops ids whose objects were deleted.
        selection.retainAll(page.objects.map { it.id }.toSet())
        invalidateCache(); notifySelection(); onEdited?.invoke()
    }

    fun deleteSelection() { editSelected { null }; clearSelection() }

    fun duplicateSelection() {
        // Copies are offset by 0.03 of the page each way and become the new selection.
        val copies = selectedObjects().map { it.duplicate(0.03f, 0.03f) }
        if (copies.isEmpty()) return
        page.set(page.objects + copies)
        select(copies.map { it.id })
        onEdited?.invoke()
    }

    /** Half the stroke width as a page fraction (widths relative to a 1080 px page). */
    private fun strokePad(o: Obj) = if (o is StrokeObj) o.width / 1080f / 2f else 0f

    /** Selection bounds [l,t,r,b] in page fractions, including half the stroke width
     *  so the dashed outline contains the ink. */
    private fun selectionBox(): FloatArray? {
        if (selection.isEmpty()) return null
        // Starts from extreme values, so the first selected object sets the box.
        var l = Float.MAX_VALUE; var t = Float.MAX_VALUE; var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE; var any = false
        for (o in page.objects) if (selection.contains(o.id)) {
            val f = o.box(); val p = strokePad(o)
            l = minOf(l, f[0] - p); t = minOf(t, f[1] - p)
            r = maxOf(r, f[0] + f[2] + p); b = maxOf(b, f[1] + f[3] + p); any = true
        }
        // Null when none of the selected ids is on the page any more.
        return if (any) floatArrayOf(l, t, r, b) else null
    }

    /** The dashed box enclosing every selected object, in screen px. */
    fun selectionScreenRect(): RectF? {
        // Converts to screen pixels and pads the box by 2 mm on every side.
        val b = selectionBox() ?: return null
        val pad = cfg.pxPerMm * 2f
        return RectF(rect.left + b[0] * rect.width() - pad, rect.top + b[1] * rect.height() - pad,
            rect.left + b[2] * rect.width() + pad, rect.top + b[3] * rect.height() + pad)
    }

    private fun notifySelection() { onSelection?.invoke(selectionScreenRect()) }

    private fun drawSelection(c: Canvas) {
        // The lasso is drawn once it holds two points, i.e. four numbers.
        for (l in live.values) if (l.kind == Kind.Lasso && l.lasso.size >= 4) {
            lassoPaint.strokeWidth = cfg.pxPerMm * 0.8f
            val p = Path(); p.moveTo(l.lasso[0], l.lasso[1])
            var i = 2; while (i + 1 < l.lasso.size) { p.lineTo(l.lasso[i], l.lasso[i + 1]); i += 2 }
            c.drawPath(p, lassoPaint)
        }
        val r = selectionScreenRect() ?: return
        selPaint.strokeWidth = cfg.pxPerMm * 0.6f
        c.drawRect(r, selPaint)
        handleRing.strokeWidth = cfg.pxPerMm * 0.6f
        // The resize handle sits on the bottom-right corner, with a diagonal mark in its ring.
        c.drawCircle(r.right, r.bottom, handleR, handleFill)
        c.drawCircle(r.right, r.bottom, handleR, handleRing)
        val g = handleR * 0.45f
        c.drawLine(r.right - g, r.bottom - g, r.right + g, r.bottom + g, handleRing)
    }

    /** Select tool down: the handle resizes, the box moves, elsewhere a lasso starts.
     *  Only one selection pointer at a time. */
    private fun selectDown(id: Int, x: Float, y: Float) {
        // Only one selection pointer at a time; any further one is ignored.
        if (live.values.any { it.kind == Kind.Lasso || it.kind == Kind.Move || it.kind == Kind.Resize }) {
            live[id] = Live(Kind.Ignore, null); return
        }
        val r = selectionScreenRect()
        val kind = when {
            // Within 1.8 handle radii of the bottom-right corner, the pointer resizes. This is
            // checked first, so the handle wins over the box.
            r != null && hypot((x - r.right).toDouble(), (y - r.bottom).toDouble()) < handleR * 1.8 -> Kind.Resize
            // Inside the box grown by one handle radius, the pointer moves the selection.
            r != null && x >= r.left - handleR && x <= r.right + handleR &&
                y >= r.top - handleR && y <= r.bottom + handleR -> Kind.Move
            else -> Kind.Lasso
        }
        val l = Live(kind, null, x, y)
        if (kind == Kind.Lasso) {
            l.lasso.add(x); l.lasso.add(y)
        } else {
            // Move and Resize record the start point, the original objects and the original box,
            // from which every later step is computed.
            l.start = toPage(x, y)
            l.base = selectedObjects().associateBy { it.id }
            l.box0 = selectionBox()
        }
        live[id] = l
    }

    private fun selectMove(l: Live, x: Float, y: Float) {
        when (l.kind) {
            Kind.Lasso -> {
                val n = l.lasso.size
                // Lasso points closer than 3 px to the previous one are skipped.
                if (hypot((x - l.lasso[n - 2]).toDouble(), (y - l.lasso[n - 1]).toDouble()) > 3.0) {
                    l.lasso.add(x); l.lasso.add(y); invalidate()
                }
            }
            Kind.Move, Kind.Resize -> {
                val base = l.base ?: return
                val start = l.start ?: return
                val box0 = l.box0 ?: return
                val p = toPage(x, y)
                // The first real motion takes the undo checkpoint.
                if (!l.moved) {
                    // Motion within 1.5 mm of the down point is ignored, so a tap on the box takes
                    // no checkpoint.
                    if (hypot((x - l.lastX).toDouble(), (y - l.lastY).toDouble()) < cfg.pxPerMm * 1.5) return
                    l.moved = true
                    page.checkpoint()
                }
                val next = if (l.kind == Kind.Move) {
                    // Keep at least 3% of the selection on the page.
                    val dx = (p.x - start.x).coerceIn(-box0[2] + 0.03f, 0.97f - box0[0])
                    val dy = (p.y - start.y).coerceIn(-box0[3] + 0.03f, 0.97f - box0[1])
                    page.objects.map { o -> base[o.id]?.let { it.transformed(dx, dy) } ?: o }
                } else {
                    // Scale about the top-left corner by the pointer's distance from it.
                    val ax = box0[0]; val ay = box0[1]
                    // Distances are taken with x scaled by the aspect ratio, from the box's
                    // top-left corner.
                    val asp = rect.width() / rect.height()
                    val d0 = hypot(((start.x - ax) * asp).toDouble(), (start.y - ay).toDouble())
                    if (d0 < 1e-4) return
                    // The scale factor is the ratio of the pointer's distance to the start's,
                    // clamped to 0.1–10. Starting 0.2 from the corner and dragging to 0.3 gives
                    // 1.5.
                    val k = (hypot(((p.x - ax) * asp).toDouble(), (p.y - ay).toDouble()) / d0).coerceIn(0.1, 10.0).toFloat()
                    // Only the objects captured at down are transformed; everything else is kept
                    // as it is.
                    page.objects.map { o -> base[o.id]?.let { it.transformed(0f, 0f, k, ax, ay) } ?: o }
                }
                // The checkpoint was already taken on the first motion.
                page.setNoCheckpoint(next)
                notifySelection(); invalidate()
            }
            else -> {}
        }
    }

    private fun selectUp(l: Live) {
        when (l.kind) {
            Kind.Lasso -> {
                var len = 0.0
                // Sums the lasso's path length in pixels.
                for (i in 2 until l.lasso.size - 1 step 2)
                    len += hypot((l.lasso[i] - l.lasso[i - 2]).toDouble(), (l.lasso[i + 1] - l.lasso[i - 1]).toDouble())
                // A short lasso is a tap.
                val ids = if (len < 4 * cfg.pxPerMm) listOfNotNull(hitTest(l.lasso[0], l.lasso[1])?.id)
                    else inLasso(l.lasso)
                // A path shorter than 4 mm counts as a tap and selects the topmost object under
                // its start. Otherwise it selects what lies inside the polygon.
                select(ids)
                // Counts above nine are reported as nine.
                onStat?.invoke(if (ids.isEmpty()) "select.none" else "select." + ids.size.coerceAtMost(9))
            }
            Kind.Move, Kind.Resize -> {
                // A press without motion fires no edit callback.
                if (l.moved) {
                    onStat?.invoke(if (l.kind == Kind.Move) "select.move" else "select.resize")
                    onEdited?.invoke()
                }
                invalidateCache(); notifySelection()
            }
            else -> {}
        }
    }

    /** Topmost unlocked object under the screen point; background images are skipped. */
    fun hitTest(x: Float, y: Float): Obj? {
        // Walks the objects from the top down and returns the first hit.
        val tol = cfg.pxPerMm * 5f
        for (o in page.objects.asReversed()) {
            if (o.locked || (o is ImageObj && o.bg)) continue
            if (o is StrokeObj) {
                // The tolerance is at least 5 mm, or half the stroke width when that is larger,
                // with widths relative to a page 1080 px high.
                val r = maxOf(tol, o.width * rect.height() / 1080f / 2f)
                val pts = o.points
                for (i in pts.indices) {
                    val px = rect.left + pts[i].x * rect.width(); val py = rect.top + pts[i].y * rect.height()
                    // The first point is tested as a circle, so single-point strokes can be hit
                    // too.
                    if (i == 0) {
                        if (hypot((x - px).toDouble(), (y - py).toDouble()) <= r) return o
                    } else if (segDist(x, y, rect.left + pts[i - 1].x * rect.width(),
                            rect.top + pts[i - 1].y * rect.height(), px, py) <= r) return o
                }
                continue
            }
            // Other objects are hit inside their box.
            val b = o.box()
            if (x >= rect.left + b[0] * rect.width() && x <= rect.left + (b[0] + b[2]) * rect.width() &&
                y >= rect.top + b[1] * rect.height() && y <= rect.top + (b[1] + b[3]) * rect.height()) return o
        }
        return null
    }

    /** Distance from (px,py) to the segment a–b. */
    private fun segDist(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Double {
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // A zero-length segment uses t = 0, which gives the distance to its single point.
        val t = if (len2 != 0f) (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0f, 1f) else 0f
        return hypot((px - ax - dx * t).toDouble(), (py - ay - t * dy).toDouble())
    }

    private fun lx(fx: Float) = rect.left + fx * rect.width()
    private fun ly(fy: Float) = rect.top + fy * rect.height()
    /** Ids of the unlocked objects inside the lasso polygon (screen px, x/y pairs):
     *  strokes when at least 60% of 32 samples along them are inside, others by their box centre. */
    private fun inLasso(poly: List<Float>): List<String> {
        // Even-odd ray casting: each polygon edge that crosses the horizontal line through the
        // point to its right flips the result. j trails i, so the last vertex closes the polygon.
        fun inside(px: Float, py: Float): Boolean {
            var inIn = false; var j = poly.size / 2 - 1
            val n = poly.size / 2
            for (i in 0 until n) {
                val (xi, yi) = poly[i * 2] to poly[i * 2 + 1]
                val (xj, yj) = poly[j * 2] to poly[j * 2 + 1]
                if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) inIn = !inIn
                j = i
            }
            return inIn
        }
        return page.objects.filter {
            if (it.locked || (it is ImageObj && it.bg)) return@filter false
            if (it is StrokeObj) {
                if (it.points.isEmpty()) return@filter false
                // 60% or more of the samples must lie inside: 20 of 32 gives 100 ≥ 96 and is
                // selected, 19 gives 95 and is not.
                val s = along(it.points, 32); var n = 0
                for (p in s) if (inside(lx(p.x), ly(p.y))) n++
                n * 5 >= s.size * 3
            }
            else { val b = it.box(); inside(lx(b[0] + b[2] / 2f), ly(b[1] + b[3] / 2f)) }
        }.map { it.id }
    }

    /** n points evenly spaced along a polyline. */
    private fun along(pts: List<Pt>, n: Int): List<Pt> {
        // Lengths are measured in raw page fractions without the aspect ratio. Fewer than two
        // points are returned as they are.
        if (pts.size < 2) return pts
        val cum = FloatArray(pts.size)
        for (i in 1 until pts.size)
            cum[i] = cum[i - 1] + hypot((pts[i].x - pts[i - 1].x).toDouble(), (pts[i].y - pts[i - 1].y).toDouble()).toFloat()
        val total = cum.last()
        if (total <= 0f) return listOf(pts[0])
        val out = ArrayList<Pt>(n); var j = 1
        for (k in 0 until n) {
            // k runs from 0 to n − 1, so the first and last samples are the stroke's endpoints.
            val d = total * k / (n - 1)
            while (j < pts.size - 1 && cum[j] < d) j++
            val f = if (cum[j] > cum[j - 1]) ((d - cum[j - 1]) / (cum[j] - cum[j - 1])).coerceIn(0f, 1f) else 0f
            // Interpolates within the segment j−1..j that contains distance d. A zero-length
            // segment uses its first point.
            out.add(Pt(
                pts[j - 1].x + (pts[j].x - pts[j - 1].x) * f,
                pts[j - 1].y + (pts[j].y - pts[j - 1].y) * f))
        }
        return out
    }

}
