/*
 * Rasterises a note page onto an Android Canvas, with every object position and size stored as a
 * 0..1 fraction of the page rectangle it is drawn into. drawBackground fills the note's colour or
 * custom picture and then the page's ruling template, and drawBackgroundTall repeats that once per
 * page height. drawContent paints the objects through drawObject, which dispatches to the stroke,
 * text and image painters. render ties these together for off-screen output, sizing the bitmap
 * from span so content above or below the page is kept. Decoded custom backgrounds and image
 * assets are cached in this singleton until clearCaches runs.
 */
package com.brararix.solvboard.board

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.brararix.solvboard.model.Background
import com.brararix.solvboard.model.ImageObj
import com.brararix.solvboard.model.Note
import com.brararix.solvboard.model.Obj
import com.brararix.solvboard.model.Page
import com.brararix.solvboard.model.StrokeObj
import com.brararix.solvboard.model.TextObj
import com.brararix.solvboard.model.Tool
import com.brararix.solvboard.model.parseColor

/**
 * Rasterises a page. All positions are normalised 0..1, so one renderer serves every size.
 */
object PageRenderer {

    /** Lowest and highest page-fraction a page's content may extend to. */
    const val TOP = -1f
    /**
     * span clamps content extents to these limits, so render never allocates more than four page
     * heights of bitmap.
     */
    const val BOTTOM = 3f

    /**
     * Only p.template is read from the page; the colour and custom picture come from the note.
     */
    fun drawBackground(c: Canvas, n: Note, p: Page, r: RectF) {
        val bg = backgroundColor(n)
        c.drawRect(r, Paint().apply { color = bg })

        val custom = n.customBackground
        // The colour is still filled underneath, so a custom picture that fails to decode leaves a
        // plain background.
        if (n.background == Background.Custom && custom != null) {
            // Decode (sampled down) only when the background bytes change.
            if (bgBytes !== custom) { bgBitmap = decodeSampled(custom, 3840); bgBytes = custom }
            bgBitmap?.let { b ->
                val s = maxOf(r.width() / b.width, r.height() / b.height)
                val w = b.width * s; val h = b.height * s
                val dest = RectF(r.centerX() - w / 2, r.centerY() - h / 2, r.centerX() + w / 2, r.centerY() + h / 2)
                c.save(); c.clipRect(r)
                c.drawBitmap(b, null, dest, null)
                c.restore()
            }
        }

        drawTemplate(c, p.template, r, bg.isLight())
    }

    /** Background over a tall area: one tile per page height, from `top` down to `bottom`. */
    fun drawBackgroundTall(c: Canvas, n: Note, p: Page, r: RectF, top: Float, bottom: Float) {
        // Tiles start at the whole page index at or above top. With top = -0.5 and bottom = 1.3,
        // tiles are drawn for pages -1, 0 and 1, each shifted by a multiple of r's height.
        var pg = Math.floor(top.toDouble()).toInt()
        while (pg < bottom) {
            drawBackground(c, n, p, RectF(r.left, r.top + pg * r.height(), r.right, r.bottom + pg * r.height()))
            pg++
        }
    }

    /** Vertical extent [min, max] of a page's content as page-fractions (incl. above/below). */
    fun span(p: Page): FloatArray {
        // Starting at 0..1 keeps the page itself inside the span even when it is empty or its
        // objects all sit inside it.
        var lo = 0f; var hi = 1f
        for (o in p.objects) {
            val (a, b) = when (o) {
                is StrokeObj -> { val gb = o.bounds(); gb[1] to gb[1] + gb[3] }
                is TextObj -> o.y to o.y + o.h
                is ImageObj -> o.y to o.y + o.h
                else -> continue
            }
            // A 0.04 page margin is added only when an object pokes past the current edge. An
            // object reaching 1.2 yields hi = 1.24.
            if (a < lo) lo = a - 0.04f
            if (b > hi) hi = b + 0.04f
        }
        return floatArrayOf(lo.coerceAtLeast(TOP), hi.coerceAtMost(BOTTOM))
    }

    /** Cached decoded custom background — avoids re-decoding a full-size bitmap every frame. */
    private var bgBytes: ByteArray? = null
    /**
     * Null until the first custom background decodes, or after clearCaches.
     */
    private var bgBitmap: Bitmap? = null

    /** Release cached decoded images. */
    fun clearCaches() { images.clear(); bgBitmap = null; bgBytes = null }

    /** Decode with the largest power-of-two sample size that keeps the longer side at least `maxSide`. */
    private fun decodeSampled(data: ByteArray, maxSide: Int): Bitmap? = try {
        // The first pass only reads the dimensions, so no pixels are allocated.
        val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(data, 0, data.size, opts)
        var sample = 1
        // The sample size doubles while halving again would still leave the longer side at least
        // maxSide. An 8000-px side against 3840 gives sample 2 (4000 px), because 8000/4 = 2000
        // falls below the limit.
        while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSide) sample *= 2
        android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
            .let { android.graphics.BitmapFactory.decodeByteArray(data, 0, data.size, it) }
    } catch (_: OutOfMemoryError) { null }

    /**
     * A Pure background takes its colour from the note's pure string through parseColor.
     */
    fun backgroundColor(n: Note): Int = when (n.background) {
        Background.Whiteboard -> Color.rgb(250, 250, 247)
        Background.Blackboard -> Color.rgb(42, 42, 42)
        Background.Greenboard -> Color.rgb(13, 51, 17)
        Background.Pure -> parseColor(n.pure)
        else -> Color.rgb(32, 32, 32) // every other background, Custom included
    }

    /**
     * Rec. 601 weighted luma compared against 150. The whiteboard colour scores about 250 and gets
     * dark ruling, while the blackboard's 42 gets light ruling.
     */
    private fun Int.isLight(): Boolean =
        Color.red(this) * 0.299 + Color.green(this) * 0.587 + Color.blue(this) * 0.114 > 150

    private fun drawTemplate(c: Canvas, t: String, r: RectF, light: Boolean) {
        if (t == "blank" || t.isEmpty()) return
        val line = if (light) Color.argb(64, 0, 0, 0) else Color.argb(64, 255, 255, 255)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = line; strokeWidth = 1f; style = Paint.Style.STROKE }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = line }
        // All template spacing derives from a twentieth of the page height. Grid cells are
        // therefore square at any aspect ratio, and x spacing also follows the height.
        val step = r.height() / 20f
        when (t) {
            "lined" -> {
                // Ruled lines fall every 1.5 steps. On a 2000-px page, step is 100, so lines sit
                // at 150, 300 and so on.
                var y = r.top + step * 1.5f
                while (y < r.bottom) { c.drawLine(r.left, y, r.right, y, paint); y += step * 1.5f }
            }
            "grid" -> {
                var x = r.left; while (x <= r.right) { c.drawLine(x, r.top, x, r.bottom, paint); x += step }
                var y = r.top; while (y <= r.bottom) { c.drawLine(r.left, y, r.right, y, paint); y += step }
            }
            "dots" -> {
                var x = r.left + step
                while (x < r.right) {
                    var y = r.top + step
                    while (y < r.bottom) { c.drawCircle(x, y, 1.6f, fill); y += step }
                    x += step
                }
            }
            "arabic" -> {
                // A firm baseline with a dashed guide above and below it.
                var y = r.top + step * 3
                val dash = Paint(paint).apply { pathEffect = android.graphics.DashPathEffect(floatArrayOf(10f, 8f), 0f) }
                // Each group spans three steps. The upper dashed guide sits one step above the
                // baseline and the lower one 0.8 step below it.
                while (y < r.bottom - step) {
                    c.drawLine(r.left, y - step, r.right, y - step, dash)
                    c.drawLine(r.left, y, r.right, y, paint)
                    c.drawLine(r.left, y + step * 0.8f, r.right, y + step * 0.8f, dash)
                    y += step * 3
                }
            }
            "music" -> {
                var y = r.top + step * 2
                while (y < r.bottom - step * 3) {
                    for (i in 0 until 5) {
                        val ly = y + i * step * 0.4f
                        c.drawLine(r.left + step, ly, r.right - step, ly, paint)
                    }
                    y += step * 3
                }
            }
            "graph" -> {
                // Minor lines come at half-step spacing, and the two heavier axes cross at the
                // page centre.
                val minor = Paint(paint).apply { alpha = 34 }
                var x = r.left; while (x <= r.right) { c.drawLine(x, r.top, x, r.bottom, minor); x += step / 2 }
                var y = r.top; while (y <= r.bottom) { c.drawLine(r.left, y, r.right, y, minor); y += step / 2 }
                val major = Paint(paint).apply { alpha = 160; strokeWidth = 2f }
                c.drawLine(r.centerX(), r.top, r.centerX(), r.bottom, major)
                c.drawLine(r.left, r.centerY(), r.right, r.centerY(), major)
            }
        }
    }

    /**
     * Paint a page's objects. Images flagged `bg` are laid down FIRST so the ink stays
     * visible on top of them. `skip` holds objects the caller paints itself.
     */
    fun drawContent(c: Canvas, n: Note, p: Page, r: RectF, skip: Set<String> = emptySet()) {
        // The first pass paints only background images and the second paints everything else, so
        // ink is never hidden by a bg image. Objects whose id is in skip are left out of both
        // passes.
        for (o in p.objects) if (o is ImageObj && o.bg && o.id !in skip) drawObject(c, o, r, n)
        for (o in p.objects) if (!(o is ImageObj && o.bg) && o.id !in skip) drawObject(c, o, r, n)
    }

    /** Draw one object into page-local rect `r`. */
    fun drawObject(c: Canvas, o: Obj, r: RectF, n: Note) {
        when (o) {
            is StrokeObj -> drawStroke(c, o, r)
            is TextObj -> drawText(c, o, r)
            is ImageObj -> {
                // Images are sampled down toward 2048 px on the long side (see decodeSampled) and
                // cached by asset key. If the asset is missing or fails to decode, the object is
                // silently skipped.
                val bmp = images.getOrPut(o.asset) { n.assets[o.asset]?.let { decodeSampled(it.data, 2048) } } ?: return
                val dst = RectF(r.left + o.x * r.width(), r.top + o.y * r.height(), r.left + (o.x + o.w) * r.width(), r.top + (o.y + o.h) * r.height())
                c.save()
                // Rotation, in degrees, pivots on the image centre, and save/restore keeps it from
                // leaking into later objects.
                if (o.rot != 0f) c.rotate(o.rot, dst.centerX(), dst.centerY())
                c.drawBitmap(bmp, null, dst, null)
                c.restore()
            }
        }
    }

    private val images = HashMap<String, Bitmap?>()

    /** One long-lived stroke paint instead of a fresh Paint per stroke per frame. */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * strokePaint and dotPaint are mutated for every draw, so their colour and width are whatever
     * the last stroke set.
     */
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /**
     * Stroke path (normalised x,y → page-local px). Freehand strokes are smoothed with
     * quadratics that use each sample as control point and end at the midpoint to the next;
     * two-point strokes and shapes stay straight polylines.
     */
    fun strokePath(s: StrokeObj, r: RectF): Path {
        // At least one point is needed, because px(0) is read unconditionally. drawStroke
        // guarantees this for the strokes it paints.
        val pts = s.points
        val n = pts.size
        fun px(i: Int) = r.left + pts[i].x * r.width()
        fun py(i: Int) = r.top + pts[i].y * r.height()
        val path = Path()
        path.moveTo(px(0), py(0))
        if (n == 2 || s.shape != null) {
            for (i in 1 until n) path.lineTo(px(i), py(i))
            return path
        }
        // For points p0, p1 and p2, this emits one quadratic with control p1 ending at mid(p1,p2),
        // and the lineTo below then reaches p2.
        for (i in 1 until n - 1) {
            path.quadTo(px(i), py(i), (px(i) + px(i + 1)) / 2f, (py(i) + py(i + 1)) / 2f)
        }
        path.lineTo(px(n - 1), py(n - 1))   // final straight segment lands exactly on the pen
        return path
    }

    fun drawStroke(c: Canvas, s: StrokeObj, r: RectF) {
        val pts = s.points
        if (pts.isEmpty()) return
        // Stroke width is defined against a 1080-px page height. Width 4 on a 2160-px page gives 8
        // px, and it is never thinner than 1 px.
        val px = kotlin.math.max(1f, s.width * r.height() / 1080f)
        val color = s.color.let {
            if (s.tool == Tool.Highlighter)
                // Highlighter ink keeps its hue but is forced to alpha 112, so what lies beneath
                // shows through. Its butt caps also avoid darker overlapping round ends.
                Color.argb(112, Color.red(it), Color.green(it), Color.blue(it)) else it
        }
        // A stroke with a single point, or with all points within 0.0008 of the first, is drawn as
        // a filled dot whose diameter equals the stroke width.
        if (pts.size < 2 || pts.all {
                kotlin.math.abs(it.x - pts[0].x) < 0.0008f &&
                kotlin.math.abs(it.y - pts[0].y) < 0.0008f
            }) {
            c.drawCircle(r.left + pts[0].x * r.width(), r.top + pts[0].y * r.height(), px / 2f, dotPaint.apply { this.color = color })
            return
        }
        strokePaint.color = color
        strokePaint.strokeWidth = px
        strokePaint.strokeCap = if (s.tool == Tool.Highlighter) Paint.Cap.BUTT else Paint.Cap.ROUND
        c.drawPath(strokePath(s, r), strokePaint)
    }

    fun drawText(c: Canvas, t: TextObj, r: RectF) {
        if (t.text.isEmpty()) return
        val box = RectF(r.left + t.x * r.width(), r.top + t.y * r.height(), r.left + (t.x + t.w) * r.width(), r.top + (t.y + t.h) * r.height())
        c.save()
        if (t.rot != 0f) c.rotate(t.rot, box.centerX(), box.centerY())
        var left = box.left
        var top = box.top
        var width = box.width()
        if (t.sticky) {
            c.drawRoundRect(box, 6f, 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = t.fill })
            // Sticky notes get 8 px side and 6 px top padding inside their rounded fill. The wrap
            // width is reduced by 16 but kept at least 10.
            left += 8f; top += 6f; width = maxOf(10f, width - 16f)
        }
        val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (t.sticky) 0xFF222222.toInt() else t.color   // dark ink on sticky notes
            // Text size uses the same 1080-px reference as stroke width.
            textSize = t.size * r.height() / 1080f
        }
        val layout = StaticLayout.Builder.obtain(t.text, 0, t.text.length, p, maxOf(10, width.toInt()))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()
        // The translate comes after the optional rotate, so the wrapped layout turns with its box.
        c.translate(left, top)
        layout.draw(c)
        c.restore()
    }

    /** Rasterise a page to one bitmap; with `whole`, covering its full content span above and below. */
    fun render(n: Note, p: Page, w: Int, h: Int, whole: Boolean = true): Bitmap {
        val span = if (whole) span(p) else floatArrayOf(0f, 1f)
        val pageH = h.toFloat()
        // The bitmap height covers the whole span. With span [-0.5, 1.5] and h = 1000, it is 2000
        // px, and it is never below 1.
        val bmp = Bitmap.createBitmap(w, Math.round((span[1] - span[0]) * pageH).coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // The page rectangle is offset so that fraction 0 lands at -span[0]*h. In the example
        // above, the page occupies y 500..1500 and content above it fills 0..500.
        val r = RectF(0f, -span[0] * pageH, w.toFloat(), -span[0] * pageH + pageH)
        drawBackgroundTall(c, n, p, r, span[0], span[1])
        drawContent(c, n, p, r)
        return bmp
    }
}
