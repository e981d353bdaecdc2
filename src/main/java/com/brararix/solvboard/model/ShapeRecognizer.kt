/*
 * Turns one finished stroke into a clean shape outline, or null when nothing fits. recognize maps
 * the points into aspect-corrected space and rejects tiny strokes. It resamples to N evenly spaced
 * points and tries star, then arrow, on large strokes. Otherwise the end gap splits it into the
 * open path (line, arc) or the closed path, where an oriented ellipse fit is scored against a
 * corner-polygon fit. Every detector returns its outline in ScaledPoint space, and scaleBack
 * divides x by the same aspect, so one aspect must be used both ways. The object keeps no state
 * between calls.
 */
package com.brararix.solvboard.model

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Snaps a finished stroke to a clean shape: line, arc, circle, ellipse, triangle,
 * rectangle, quad, polygon, star or arrow.
 *
 * Shapes are recognised in ASPECT-CORRECTED space where x is multiplied by the canvas
 * aspect, so Euclidean distance is the true visual distance. We therefore pass [aspect]
 * (width/height) in and scale the snapped result back.
 */
object ShapeRecognizer {

    /**
     * Snap [pts] (one stroke, in normalised coordinates) to a clean shape. Returns the shape
     * plus its outline poly, or null when nothing fits with confidence (the stroke is then left
     * as drawn, so ordinary scribbles are never mangled).
     */
    fun recognize(pts: List<Pt>, aspect: Double): RecognizedShape? {
        // Fewer than six raw samples is too little to classify, so the stroke stays as drawn; this
        // also guarantees the lists used below are non-empty.
        if (pts.size < 6) return null
        val r = pts.map { p -> ScaledPoint(p.x * aspect, p.y.toDouble()) }   // aspect-corrected
        val pl = pathLength(r)
        val bb = bbox(r)
        // bb holds minX, minY, width and height, so diag is the bounding-box diagonal; most
        // tolerances below are fractions of it. Example: a 0.3 by 0.4 box gives diag 0.5.
        val diag = sqrt(bb[2] * bb[2] + bb[3] * bb[3])
        if (diag < 0.03 || pl < 0.05) return null   // a dot / tiny tap — leave it alone

        // Equal arc spacing makes per-point averages and vertex counts independent of how fast the
        // stroke was drawn.
        val rs = resample(r, N)
        val gap = dist(rs.first(), rs.last())

        // Large enough strokes are tried as a star first, then as an arrow.
        if (diag >= 0.1) {
            // Star is tested before arrow, so a star's sharp turns are not taken for barbs; each
            // detector returns at once on success.
            tryStar(rs, pl, diag)?.let { poly -> return RecognizedShape("star", scaleBack(aspect, poly)) }
            // Preserve the drawn direction: a real tail / head.
            tryArrow(rs, pl, diag)?.let { (tail, head) ->
                return RecognizedShape(
                    "arrow",
                    arrowOutline(
                        Pt((tail.x / aspect).toFloat(), tail.y.toFloat()),
                        Pt((head.x / aspect).toFloat(), head.y.toFloat()),
                        aspect
                    )
                )
            }
        }

        // An open stroke (gap over a quarter of its length) is a line/arc candidate; otherwise
        // it is treated as a closed loop (box/triangle, circle/ellipse).
        val (kind, poly) = if (gap > 0.25 * pl) openShape(rs, pl, gap, diag) else closedShape(rs, diag)
        // Detectors signal no fit with an empty kind and a null poly, which becomes a null result
        // here.
        return poly?.let { RecognizedShape(kind, scaleBack(aspect, it)) }
    }

    private fun scaleBack(aspect: Double, poly: List<ScaledPoint>) = poly.map { Pt((it.x / aspect).toFloat(), it.y.toFloat()) }

    /** The arrow glyph (shaft `a`→`b` plus two head barbs) as a 6-point polyline in plain
     *  normalised x/y. The head length scales with the shaft. */
    fun arrowOutline(a: Pt, b: Pt, aspectIn: Double): List<Pt> {
        // The aspect is floored at 0.2, which bounds the division by it in mark.
        val aspect = max(0.2, aspectIn)
        // The shaft is measured in aspect-corrected space so the barb angles are visual angles.
        val ax = (b.x - a.x) * aspect
        val ay = (b.y - a.y).toDouble()
        val len = sqrt(ax * ax + ay * ay)
        // A zero-length shaft has no direction, so only the bare two-point segment is returned.
        if (len < 1e-6) return listOf(a, b)
        // The head is 20% of the shaft, raised to at least 0.03, but never over 35% of the shaft.
        // Example: len 0.5 gives 0.1; len 0.05 gives min(0.0175, 0.03) = 0.0175.
        val headLen = minOf(0.35 * len, max(0.03, len * 0.2))
        val ux = ax / len
        val uy = ay / len
        // Barb half-angle in radians, about 28.6 degrees to each side of the shaft.
        val wing = 0.5
        // Each barb is the shaft's unit direction rotated by +wing or -wing, reversed so it points
        // back from the head, and scaled to headLen.
        val w1x = -(ux * cos(wing) - uy * sin(wing)) * headLen
        val w1y = -(ux * sin(wing) + uy * cos(wing)) * headLen
        val w2x = -(ux * cos(-wing) - uy * sin(-wing)) * headLen
        val w2y = -(ux * sin(-wing) + uy * cos(-wing)) * headLen
        // Offsets are in aspect-corrected space, so dx is divided by the aspect to return to
        // normalised x.
        fun mark(dx: Double, dy: Double) = Pt((b.x + dx / aspect).toFloat(), (b.y + dy).toFloat())
        val wL = mark(w1x, w1y)
        val wR = mark(w2x, w2y)
        // tail → head, out to one barb and back to the head, out to the other barb and back.
        return listOf(a, b, wL, b, wR, b)
    }

    /**
     * Snap a line's free end to a clean angle at the same length: it finishes at a 45° step
     * when it's within a few degrees of one.
     */
    fun snapLineEnd(a: Pt, b: Pt, aspect: Double): Pt {
        // snapAngle returns the end unchanged unless it is within 4 degrees of a 45 degree step.
        val snapped = snapAngle(ScaledPoint(a.x * aspect, a.y.toDouble()), ScaledPoint(b.x * aspect, b.y.toDouble()))
        return Pt((snapped.x / aspect).toFloat(), snapped.y.toFloat())
    }

    /**
     * Only recognize resamples to N; arcs and ellipses build their own 49 and 73 point outlines.
     */
    private const val N = 96   // resample count for shape scoring
    private const val StarInner = 0.382   // inner / outer radius of the snapped star

    // A point in aspect-corrected working space (x pre-scaled; y unchanged).
    private class ScaledPoint(val x: Double, val y: Double)

    // ---- open: line vs arc -------------------------------------------------

    private fun openShape(r: List<ScaledPoint>, pl: Double, gap: Double, diag: Double): Pair<String, List<ScaledPoint>?> {
        /**
         * A line needs the chord to be over 94% of the path length and no point farther from the
         * chord than 6% of it. Example: gap 0.5 and pl 0.52 give 0.96, so a bulge under 0.03
         * passes.
         */
        if (gap / pl > 0.94 && maxDeviation(r) / gap < 0.06) {
            val startP = r.first()
            // Only the end is angle-snapped; the start keeps its drawn position.
            return "line" to listOf(startP, snapAngle(startP, r.last()))
        }
        // Arc: fit circle, require a small residual and a sweep short of a full turn.
        val (c, radius, resid) = fitCircle(r)
        /**
         * The RMS residual must be under 5.5% of the radius, and the radius between 0.02 and 3.5
         * times diag, which rejects nearly straight strokes fitted by huge circles.
         */
        if (radius > 0 && resid / radius < 0.055 && radius < 3.5 * diag && radius > 0.02) {
            var sweep = 0.0
            // Summing wrapped angle steps about the fitted centre keeps the sweep's sign and lets
            // it exceed pi.
            var prev = Math.atan2(r[0].y - c.y, r[0].x - c.x)
            for (i in 1 until r.size) {
                val ang = Math.atan2(r[i].y - c.y, r[i].x - c.x)
                sweep += wrap(ang - prev); prev = ang
            }
            val s0 = Math.atan2(r[0].y - c.y, r[0].x - c.x)
            // Sweeps between about 26 and 332 degrees, in either direction, are accepted.
            if (Math.abs(sweep) > 0.45 && Math.abs(sweep) < 5.8) {
                // The arc is redrawn as 49 points from the start angle through the measured sweep,
                // keeping the drawn start and direction but lying exactly on the circle.
                val arc = (0..48).map { k -> val a = s0 + sweep * k / 48; ScaledPoint(c.x + radius * cos(a), c.y + radius * sin(a)) }
                return "arc" to arc
            }
        }
        return "" to null
    }

    // ---- closed: circle / ellipse vs polygon -------------------------------

    private fun closedShape(r: List<ScaledPoint>, diag: Double): Pair<String, List<ScaledPoint>?> {
        // Centroid and covariance of the stroke.
        var mx = 0.0; for (p in r) mx += p.x; mx /= r.size
        var my = 0.0; for (p in r) my += p.y; my /= r.size
        val c = ScaledPoint(mx, my)
        // Population covariance about the centroid; sxy carries the tilt.
        var sxx = 0.0; for (p in r) sxx += (p.x - c.x) * (p.x - c.x); sxx /= r.size
        var syy = 0.0; for (p in r) syy += (p.y - c.y) * (p.y - c.y); syy /= r.size
        var sxy = 0.0; for (p in r) sxy += (p.x - c.x) * (p.y - c.y); sxy /= r.size
        // Oriented (PCA) axis fit: closed-form 2x2 eigen-decomposition of the
        // covariance gives the ellipse's ROTATION (theta) plus its semi-axes (the
        // square-root of each eigenvalue) — so a tilted ellipse is fit tightly.
        val theta0 = 0.5 * Math.atan2(2 * sxy, sxx - syy)
        val mean = (sxx + syy) / 2
        // The eigenvalues are mean plus and minus disc. The max with zero absorbs rounding, and
        // the floor on m1 keeps b0 above zero for the division in the error loop.
        val disc = Math.sqrt(Math.max(0.0, mean * mean - (sxx * syy - sxy * sxy)))
        val m1 = Math.max(1e-9, mean - disc); val m2 = mean + disc
        // For points spread evenly round an ellipse, the variance along a semi-axis is half its
        // square, so each semi-axis is sqrt(2 times the eigenvalue). Example: a unit circle has
        // variances 0.5, giving a0 = b0 = 1.
        val a0 = Math.sqrt(2 * m2); val b0 = Math.sqrt(2 * m1)
        // mean NORMALISED radial error of the SAME oriented fit (scale-invariant).
        var eSum = 0.0
        val cT = Math.cos(theta0); val sT = Math.sin(theta0)
        for (p in r) {
            val dx = p.x - c.x; val dy = p.y - c.y
            val u = dx * cT + dy * sT; val v = -dx * sT + dy * cT
            // Each point is rotated into the fitted axes. Its normalised radius minus 1 is scaled
            // back to a length by the mean semi-axis, so a point on the ellipse adds zero.
            eSum += Math.abs(Math.sqrt(u * u / (a0 * a0) + v * v / (b0 * b0)) - 1) * (a0 + b0) / 2
        }
        // Dividing by diag makes ell scale-free and comparable with vErr.
        val ell = eSum / r.size / diag

        // Corner / polygon path (RDP corners refined by side-line intersections).
        var cp = corners(r, diag)
        var vErr = Double.MAX_VALUE
        if (cp != null && cp.size in 3..8) {
            // refine gives null when a side is too short to fit, and then the RDP corners are
            // kept.
            cp = refine(r, cp) ?: cp
            // vErr is the mean distance from each stroke point to the nearest polygon edge over
            // diag. It stays at MAX_VALUE when no polygon exists.
            var pe = 0.0; for (p in r) pe += distToPolygon(p, cp)
            vErr = pe / r.size / diag
        } else cp = null

        val s0 = Math.atan2(r[0].y - c.y, r[0].x - c.x)
        // Turning sweep about the centroid must be about one full turn (5.0..7.8 ~ 286°..447°).
        var sweep = 0.0; var prev = s0
        for (p in r.drop(1)) { val ang = Math.atan2(p.y - c.y, p.x - c.x); sweep += wrap(ang - prev); prev = ang }
        val sweepClosed = Math.abs(sweep) > 5.0 && Math.abs(sweep) < 7.8
        // Closure continuity: the drawn path length must be near the fitted ellipse's perimeter.
        val pl = pathLength(r)
        // Ramanujan's ellipse perimeter approximation; for a0 = b0 = r it gives 2 pi r.
        val per = ((a0 + b0) * 3 - Math.sqrt((3 * a0 + b0) * (3 * b0 + a0))) * Math.PI
        // The path must be 0.63 to 1.95 times that perimeter. Example: radius 0.2 gives per about
        // 1.257, so pl must lie between about 0.79 and 2.45.
        val contPass = pl > per * 0.7 * 0.9 && pl < per * 1.5 * 1.3
        if (!sweepClosed || !contPass) return "" to null

        // A good polygon fit wins when the ellipse fit fails; otherwise a triangle / quad needs
        // to be about as good as the ellipse, a larger polygon clearly better.
        val vertOK = cp != null && vErr < 0.032
        val ellOK = ell < 0.075
        if (vertOK) {
            if (!ellOK) return polygon(cp!!)
            // Example: with ell 0.05, a triangle or quad wins with vErr up to 0.0575, while five
            // or more corners need vErr under 0.035.
            if (cp!!.size <= 4 && vErr <= ell * 1.15) return polygon(cp)
            if (vErr < ell * 0.7) return polygon(cp)
        }
        // The oriented ellipse fit: a nearly round one collapses to "circle"; a 0/90-aligned
        // fit stays an axis "ellipse"; a genuinely tilted fit emits as "ellipse-rot".
        if (ellOK) {
            return ellipse(c, theta0, a0, b0)
        }
        return "" to null
    }

    private fun ellipse(c: ScaledPoint, theta0: Double, a0: Double, b0: Double): Pair<String, List<ScaledPoint>?> {
        // Semi-axes within 12% of the larger collapse to a circle of their mean; 73 points repeat
        // the first angle at 2 pi to close the ring.
        if (Math.abs(a0 - b0) / Math.max(a0, b0) < 0.12) {
            val R = (a0 + b0) / 2
            return "circle" to (0..72).map { k -> val a = k * 2 * Math.PI / 72; ScaledPoint(c.x + R * cos(a), c.y + R * sin(a)) }
        }
        // Snap to axis-aligned when the fitted rotation is within 7° of 0°/90°; a
        // genuinely-tilted fit emits an oriented "ellipse-rot" instead.
        val deg = (theta0 * 180 / Math.PI % 180 + 180) % 180
        var th = theta0
        var A = a0; var B = b0
        val snap = deg < 7 || deg > 173 || Math.abs(deg - 90) < 7
        if (snap) {
            // Near 90 degrees the major axis is vertical, so the semi-axes swap and the rotation
            // is zeroed, leaving A along x and B along y.
            if (Math.abs(deg - 90) < 7) { A = b0; B = a0 }; th = 0.0
        }
        val cT = Math.cos(th); val sT = Math.sin(th)
        val kind = if (snap) "ellipse" else "ellipse-rot"
        return kind to (0..72).map { k ->
            val a = k * 2 * Math.PI / 72; val ca = A * cos(a); val sb = B * sin(a)
            ScaledPoint(c.x + ca * cT - sb * sT, c.y + ca * sT + sb * cT)
        }
    }

    // ---- polygon: triangle / rectangle / quad / regular polygon ------------

    private fun polygon(v: List<ScaledPoint>): Pair<String, List<ScaledPoint>?> {
        val n = v.size
        // len[i] is the edge from vertex i to the next, wrapping at the end.
        val len = DoubleArray(n) { dist(v[it], v[(it + 1) % n]) }
        val mean = len.average()
        if (n == 3) {
            // Near-equal sides → snap to a true equilateral; otherwise square off a
            // near-right corner.
            val eq = len.indices.all { Math.abs(len[it] - mean) / mean < 0.11 }
            val out = ArrayList(v)
            if (eq) {
                val cx = (v[0].x + v[1].x + v[2].x) / 3; val cy = (v[0].y + v[1].y + v[2].y) / 3
                // An equilateral triangle's circumradius is its side over sqrt 3. The rebuilt
                // triangle keeps the centroid and the direction to the first vertex.
                val R = mean / Math.sqrt(3.0); val a0 = Math.atan2(v[0].y - cy, v[0].x - cx)
                for (k in 0 until 3) { val a = a0 + 2 * Math.PI * k / 3; out[k] = ScaledPoint(cx + R * cos(a), cy + R * sin(a)) }
            } else {
                for (i in 0 until 3) {
                    val h = v[i]; val l1 = v[(i + 1) % 3]; val i2 = (i + 2) % 3; val l2 = v[i2]
                    // Only the first corner within 9 degrees of a right angle is squared off. The
                    // vertex two places on moves onto the perpendicular to edge h-l1, at its old
                    // distance from h.
                    if (Math.abs(angle(l1, h, l2) * 180 / Math.PI - 90) < 9) {
                        val bx = l1.x - h.x; val by = l1.y - h.y
                        val bl = Math.sqrt(bx * bx + by * by)
                        val nx = -by / bl; val ny = bx / bl
                        val dd = dist(h, l2)
                        // s keeps l2 on its original side of edge h-l1, so the triangle does not
                        // flip.
                        val s = if ((l2.x - h.x) * nx + (l2.y - h.y) * ny >= 0) 1.0 else -1.0
                        out[i2] = ScaledPoint(h.x + nx * s * dd, h.y + ny * s * dd); break
                    }
                }
            }
            out.add(out[0]); return "triangle" to out
        }
        if (n == 4) {
            // Near-right corners and near-equal opposite sides snap to a clean rectangle,
            // anything else stays a quad.
            val rightish = (0 until 4).all { Math.abs(angle(v[(it + 3) % 4], v[it], v[(it + 1) % 4]) * 180 / Math.PI - 90) < 16 }
            // Each pair of opposite sides must differ by under 22% of the longer side.
            val oppLen = Math.abs(len[0] - len[2]) / Math.max(len[0], len[2]) < 0.22 && Math.abs(len[1] - len[3]) / Math.max(len[1], len[3]) < 0.22
            if (rightish && oppLen) {
                val cx = (v[0].x + v[1].x + v[2].x + v[3].x) / 4; val cy = (v[0].y + v[1].y + v[2].y + v[3].y) / 4
                val c = ScaledPoint(cx, cy)
                // width along the TOP edge (p0→p1) averaged with the opposite BOTTOM edge (p2→p3,
                // anti-parallel) so both estimate the rectangle's length; same for its height.
                val rx = (v[1].x - v[0].x) + (v[2].x - v[3].x); val ry = (v[1].y - v[0].y) + (v[2].y - v[3].y)
                var w = (len[0] + len[2]) / 2; var h = (len[1] + len[3]) / 2
                var T = Math.atan2(ry / 2, rx / 2); var deg = (T * 180 / Math.PI % 180 + 180) % 180
                // If that edge is nearer vertical, the frame turns 90 degrees and width and height
                // swap, so T always names a near-horizontal edge.
                if (deg > 45 && deg < 135) { T += Math.PI / 2; val t = w; w = h; h = t }
                deg = (T * 180 / Math.PI % 180 + 180) % 180; if (deg > 90) deg -= 180
                // A T within 7 degrees of 0 or 90 is snapped to exactly that; the tiny-sine or
                // tiny-cosine test below then picks axis-aligned "rectangle".
                if (Math.abs(deg) < 7) T = 0.0 else if (Math.abs(Math.abs(deg) - 90) < 7) T = Math.PI / 2
                // Sides within 12% of each other become a square of their mean.
                if (Math.abs(w - h) / Math.max(w, h) < 0.12) { w = (w + h) / 2; h = w }
                val cT = Math.cos(T); val sT = Math.sin(T)
                fun cn(u: Double, w2: Double) = ScaledPoint(c.x + u * cT - w2 * sT, c.y + u * sT + w2 * cT)
                // Corners are laid out in the rectangle's own frame, rotated by T about the vertex
                // centroid, and closed by repeating the first.
                val pts = mutableListOf(cn(-w / 2, -h / 2), cn(w / 2, -h / 2), cn(w / 2, h / 2), cn(-w / 2, h / 2)).also { it.add(it[0]) }
                val kind = if (Math.abs(sin(T)) < 1e-6 || Math.abs(cos(T)) < 1e-6) "rectangle" else "rectangle-rot"
                return kind to pts
            }
            return "quad" to (v + v[0])
        }
        // n >= 5 — regular polygon if its edges are near-equal and it sits on a near-constant radius.
        val cx = v.sumOf { it.x } / n; val cy = v.sumOf { it.y } / n
        val c = ScaledPoint(cx, cy)
        val radii = v.map { dist(it, c) }; val rMean = radii.average()
        // rCV is the coefficient of variation of the side lengths, and rCVR that of the vertex
        // distances from the centroid.
        val rCV = sqrt(len.sumOf { (it - mean) * (it - mean) } / n) / mean
        val rCVR = sqrt(radii.sumOf { (it - rMean) * (it - rMean) } / n) / rMean
        if (rCV < 0.2 && rCVR < 0.16) {
            val s0 = Math.atan2(v[0].y - cy, v[0].x - cx)
            // The regular polygon sits on the mean radius and starts at the first vertex's angle.
            val reg = (0 until n).map { k -> val a = s0 + 2 * Math.PI * k / n; ScaledPoint(cx + rMean * cos(a), cy + rMean * sin(a)) }
            return "polygon" to (reg + reg[0])
        }
        // Irregular sets of five or more corners keep their shape but still report "polygon".
        return "polygon" to (v + v[0])
    }

    // interior angle at `vertex` between neighbours a and b
    private fun angle(a: ScaledPoint, vertex: ScaledPoint, b: ScaledPoint): Double {
        val ax = a.x - vertex.x; val ay = a.y - vertex.y; val bx = b.x - vertex.x; val by = b.y - vertex.y
        // The floored denominator covers coincident points, and the clamp keeps rounding inside
        // acos's domain; the result lies in 0..pi.
        return Math.acos(((ax * bx + ay * by) / maxOf(1e-12, Math.sqrt(ax * ax + ay * ay) * Math.sqrt(bx * bx + by * by))).coerceIn(-1.0, 1.0))
    }

    // ---- corner fit: RDP on the closed ring -> drop near-straight vertices -> merge close ones

    private fun corners(r: List<ScaledPoint>, diag: Double): List<ScaledPoint>? {
        // Repeating the first point lets RDP treat the loop as a path from the start back to the
        // start.
        val ring = ArrayList(r).apply { add(r[0]) }  // close the ring
        var best: List<ScaledPoint>? = null
        // Coarser tolerances are tried in turn; a triangle or quad ends the search at once,
        // otherwise the last plausible corner set wins.
        for (r0 in doubleArrayOf(0.03, 0.045, 0.06, 0.08, 0.11)) {
            // RDP yields indices in recursion order, and sorting restores stroke order.
            var v = rdpIdx(ring, 0, ring.size - 1, r0 * diag).sorted().map { ring[it] }.toMutableList()
            // The ring ends where it starts, so a final corner near the first one is a duplicate.
            if (v.size > 1 && dist(v.first(), v.last()) < 0.14 * diag) v.removeAt(v.size - 1)
            // drop near-straight (> 160°) vertices one at a time, rescanning after each removal
            while (v.size > 3) {
                var changed = false
                for (i in 0 until v.size) {
                    val prev = v[(i + v.size - 1) % v.size]; val cur = v[i]; val nxt = v[(i + 1) % v.size]
                    // Removing a vertex shifts the indices, so the scan restarts after each
                    // removal.
                    if (angle(prev, cur, nxt) * 180 / Math.PI > 160.0) { v.removeAt(i); changed = true; break }
                }
                if (!changed) break
            }
            // Corners within 10% of diag merge, keeping the first of each run.
            v = merge(v, 0.1 * diag)
            if (v.size in 3..8) {
                best = v
                // A triangle or quad ends the search; larger sets may be replaced by a coarser
                // tolerance.
                if (v.size <= 4) return best
            }
        }
        return best
    }

    /**
     * Ramer-Douglas-Peucker on the index range s..e: the interior point farthest from chord s-e
     * splits the range when it is over eps. Each half returns both its ends, so the shared split
     * index is dropped from the second half.
     */
    private fun rdpIdx(p: List<ScaledPoint>, s: Int, e: Int, eps: Double): MutableList<Int> {
        var idx = -1; var dmax = 0.0
        for (i in s + 1 until e) { val d = distToLine(p[i], p[s], p[e]); if (d > dmax) { dmax = d; idx = i } }
        return if (idx >= 0 && dmax > eps) { rdpIdx(p, s, idx, eps).also { it.addAll(rdpIdx(p, idx, e, eps).drop(1)) } } else mutableListOf(s, e)
    }

    /**
     * Because the list is a ring, trailing points within tol of the first are trimmed too.
     */
    private fun merge(v: List<ScaledPoint>, tol: Double): MutableList<ScaledPoint> {
        val o = mutableListOf<ScaledPoint>()
        for (p in v) if (o.isEmpty() || dist(o.last(), p) > tol) o.add(p)
        while (o.size > 1 && dist(o.first(), o.last()) <= tol) o.removeAt(o.size - 1)
        return o
    }

    // Moves each corner to the intersection of lines fitted to the stroke along its two
    // neighbouring sides; null when a side is too short to fit.
    private fun refine(r: List<ScaledPoint>, v: List<ScaledPoint>): List<ScaledPoint>? {
        val k = v.size
        // near[i] is the index of the stroke point closest to corner i; on ties the earliest index
        // wins.
        val near = v.map { c -> var bi = 0; var bd = dist(r[0], c); for (i in 1 until r.size) { val d = dist(r[i], c); if (bd > d) { bd = d; bi = i } }; bi }
        val lines = (0 until k).map { side ->
            val a = near[side]; val b = near[(side + 1) % k]
            val seg = mutableListOf<ScaledPoint>()
            var i = a
            // The walk wraps around the stroke indices, and the size check stops it if b is never
            // reached.
            while (i != b) { seg.add(r[i]); if (seg.size > r.size) break; i = (i + 1) % r.size }
            seg.add(r[b])
            if (seg.size < 6) return null
            // 15% is trimmed from each end, at least one point, to keep rounded corners out of the
            // fit. Example: 20 points lose 3 at each end, leaving 14.
            val trim = maxOf(1, (seg.size * 0.15).toInt())
            val sc = seg.drop(trim).dropLast(trim)
            if (sc.size < 3) return null
            fitLine(sc)
        }
        return (0 until k).map { i ->
            val la = lines[(i + k - 1) % k]; val lb = lines[i]
            val x = intersect(la, lb)
            // An intersection that is missing, or that moves the corner by more than 35% of its
            // longer adjacent side, is replaced by the original corner.
            if (x == null || dist(x, v[i]) > maxOf(dist(v[i], v[(i + 1) % k]), dist(v[i], v[(i + k - 1) % k])) * 0.35) v[i] else x
        }
    }

    /**
     * Total least squares: the line passes through the centroid along the principal direction of
     * the covariance, given as a unit vector.
     */
    private fun fitLine(pts: List<ScaledPoint>): Pair<ScaledPoint, ScaledPoint> {
        val mx = pts.sumOf { it.x } / pts.size; val my = pts.sumOf { it.y } / pts.size
        val m = ScaledPoint(mx, my)
        var sxx = 0.0; var syy = 0.0; var sxy = 0.0
        for (p in pts) { sxx += (p.x - m.x) * (p.x - m.x); syy += (p.y - m.y) * (p.y - m.y); sxy += (p.x - m.x) * (p.y - m.y) }
        val ang = 0.5 * Math.atan2(2 * sxy, sxx - syy)
        return m to ScaledPoint(Math.cos(ang), Math.sin(ang))
    }

    private fun intersect(a: Pair<ScaledPoint, ScaledPoint>, b: Pair<ScaledPoint, ScaledPoint>): ScaledPoint? {
        // With unit directions, det is the sine of the angle between the lines.
        val det = a.second.x * b.second.y - a.second.y * b.second.x
        if (Math.abs(det) < 0.17) return null   // >~10° apart
        val dx = b.first.x - a.first.x; val dy = b.first.y - a.first.y
        // Cramer's rule solves a.first + t·a.second = b.first + u·b.second for t.
        val t = (dx * b.second.y - dy * b.second.x) / det
        return ScaledPoint(a.first.x + t * a.second.x, a.first.y + t * a.second.y)
    }

    // ---- star: one-stroke pentagram or ten-vertex outline ------------------

    private fun tryStar(r: List<ScaledPoint>, pl: Double, diag: Double): List<ScaledPoint>? {
        // The path must be 2.2 to 8 times diag, and width over height between 0.45 and 2.2.
        if (pl < diag * 2.2 || pl > 8 * diag) return null
        val bb = bbox(r)
        val ar = bb[2] / maxOf(1e-9, bb[3])
        if (ar < 0.45 || ar > 2.2) return null
        // Method A: a pentagram — five sharp (< 75°) turns as its tips.
        for (r0 in doubleArrayOf(0.04, 0.06, 0.08)) {
            val v = rdpIdx(r, 0, r.size - 1, r0 * diag).sorted().map { r[it] }
            if (v.size !in 5..9) continue
            var ps = 0.0; for (i in 1 until v.size) ps += dist(v[i - 1], v[i])
            ps /= v.size - 1
            // When the ends close within 40% of the mean RDP segment, the start counts as a tip,
            // because the angle test never reaches it.
            val closed = dist(v.first(), v.last()) < ps * 0.4
            val acuteIdx = (1 until v.size - 1).filter { i -> angle(v[i - 1], v[i], v[i + 1]) * 180 / Math.PI < 75 }
            val starVerts = (if (closed) listOf(v[0]) else emptyList<ScaledPoint>()) + acuteIdx.map { v[it] }
            if (starVerts.size == 5) pentaFrom(starVerts, true)?.let { return it }
        }
        // Method B: a closed outline of ten vertices alternating tip / notch.
        if (dist(r[0], r.last()) > 0.3 * diag) return null
        val ring = ArrayList(r).apply { add(r[0]) }
        for (t in doubleArrayOf(0.025, 0.035, 0.05)) {
            var v = rdpIdx(ring, 0, ring.size - 1, t * diag).sorted().map { ring[it] }.toMutableList()
            if (v.size > 1 && dist(v.first(), v.last()) < 0.12 * diag) v.removeAt(v.size - 1)
            if (v.size != 10) continue
            val cx = v.sumOf { it.x } / 10; val cy = v.sumOf { it.y } / 10
            val c = ScaledPoint(cx, cy)
            val d = v.map { dist(it, c) }
            // These are the mean centroid distances of the even-indexed and odd-indexed vertices,
            // and the farther set is taken as the tips.
            val even = (d[0] + d[2] + d[4] + d[6] + d[8]) / 5
            val odd = (d[1] + d[3] + d[5] + d[7] + d[9]) / 5
            val tipsEven = even >= odd
            val tipHigh = maxOf(even, odd); val tipLow = minOf(even, odd)
            // Tips must lie 1.5 to 4 times as far out as the notches, and each tip at least 1.2
            // times past both neighbouring notches.
            if (tipHigh / maxOf(1e-9, tipLow) < 1.5 || tipHigh / tipLow > 4) continue
            var separated = true
            for (i in 0 until 10) if ((i % 2 == 0) == tipsEven) { if (d[i] < d[(i + 1) % 10] * 1.2 || d[i] < d[(i + 9) % 10] * 1.2) separated = false }
            if (!separated) continue
            val tips = (0 until 10).filter { (it % 2 == 0) == tipsEven }.map { v[it] }
            pentaFrom(tips, false)?.let { return it }
        }
        return null
    }

    private fun pentaFrom(tips: List<ScaledPoint>, tryPentagram: Boolean): List<ScaledPoint>? {
        val cx = tips.sumOf { it.x } / tips.size; val cy = tips.sumOf { it.y } / tips.size
        val c = ScaledPoint(cx, cy)
        val d = tips.map { dist(it, c) }; val dm = d.average()
        // Tip distances must agree within a factor of 1.5, with a mean of at least 0.02.
        if (dm < 0.02 || d.max() / maxOf(1e-9, d.min()) > 1.5) return null   // tips not on a circle
        val ang = tips.map { Math.atan2(it.y - cy, it.x - cx) }
        if (tryPentagram) {
            var sgn = 0.0
            for (i in 0 until 4) {
                val g = wrap(ang[i + 1] - ang[i])
                // Consecutive tips of a one-stroke pentagram must each step within 0.6 rad of 144
                // degrees, all turning the same way.
                if (Math.abs(Math.abs(g) - 4 * Math.PI / 5) > 0.6) return null
                if (i == 0) sgn = Math.signum(g) else if (Math.signum(g) != sgn) return null
            }
        }
        // mean-resultant direction of the 5-fold angles (circular mean; robust to the π wrap).
        val s = ang.sumOf { Math.sin(5 * it) }; val cs = ang.sumOf { Math.cos(5 * it) }
        // Multiplying by 5 maps the five tips of a regular star onto one direction. The circular
        // mean divided by 5 gives the star's rotation modulo 72 degrees.
        val base = Math.atan2(s, cs) / 5
        // fold into one 72° sector (1.8849555921538759 ≈ 3π/5)
        var th1 = ((base + Math.PI / 2) % (2 * Math.PI / 5) + 1.8849555921538759) % (2 * Math.PI / 5) - (2 * Math.PI / 5) / 2
        if (Math.abs(th1) < (Math.PI / 15)) th1 = 0.0
        // Ten points alternate the mean tip radius and StarInner times it, 36 degrees apart; the
        // list is closed by repeating the first.
        val outer = List(10) { k ->
            val a = th1 - Math.PI / 2 + k * Math.PI / 5
            val rr = if (k % 2 == 0) dm else dm * StarInner
            ScaledPoint(cx + rr * cos(a), cy + rr * sin(a))
        }
        return outer + outer[0]
    }

    // ---- arrow: a long shaft plus two short barbs at the head --------------

    private fun tryArrow(r: List<ScaledPoint>, pl: Double, diag: Double): Pair<ScaledPoint, ScaledPoint>? {
        // An arrow's path is at most 3.2 times diag, and it needs 4 to 7 RDP vertices.
        if (pl > 3.2 * diag) return null
        for (r0 in doubleArrayOf(0.045, 0.07)) {
            val v = rdpIdx(r, 0, r.size - 1, r0 * diag).sorted().map { r[it] }
            if (v.size !in 4..7) continue
            var bestIdx = 0; var bestLen = 0.0
            for (i in 0 until v.size - 1) { val ln = dist(v[i], v[i + 1]); if (ln > bestLen) { bestLen = ln; bestIdx = i } }
            // The longest RDP segment is the shaft. It must be at least 0.08 long and at least 45%
            // of the path.
            if (bestLen < 0.08 || bestLen < 0.45 * pl) continue
            // Both shaft ends are tried as the head, the later one first.
            for ((head, tail) in listOf(v[bestIdx + 1] to v[bestIdx], v[bestIdx] to v[bestIdx + 1])) {
                // Barb tips are the vertices more than 12% of the shaft from both ends; exactly
                // two are needed.
                val wings = v.filter { dist(it, head) > 0.12 * bestLen && dist(it, tail) > 0.12 * bestLen }
                if (wings.size != 2) continue
                val ux = (tail.x - head.x) / bestLen; val uy = (tail.y - head.y) / bestLen
                var ok = true; var sign0 = 0.0
                for (i in 0 until 2) {
                    val vx = wings[i].x - head.x; val vy = wings[i].y - head.y
                    val wl = Math.sqrt(vx * vx + vy * vy)
                    // Each barb must be 12% to 50% of the shaft long and lean back toward the tail
                    // by 15 to 70 degrees.
                    if (wl < bestLen * 0.12 || wl > 0.5 * bestLen) { ok = false; break }
                    val along = vx * ux + vy * uy
                    val ang = Math.acos((along / wl).coerceIn(-1.0, 1.0)) * 180 / Math.PI
                    if (ang < 15 || ang > 70) { ok = false; break }
                    val s = vx * uy - vy * ux   // signed perpendicular (cross ẑ)
                    // The signed cross products must differ in sign, so the barbs flank the shaft.
                    if (i == 0) sign0 = s else if (s * sign0 >= 0) ok = false
                }
                if (ok) {
                    val w0 = dist(wings[0], head); val w1 = dist(wings[1], head)
                    // Barb lengths differing by more than a factor of 2.2 reject this head choice.
                    if (maxOf(w0, w1) / minOf(w0, w1) > 2.2) continue
                    return tail to head   // tail→head
                }
            }
        }
        return null
    }

    // ---- geometry helpers (aspect-corrected working space) -----------------

    private fun dist(a: ScaledPoint, b: ScaledPoint) = Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y))

    private fun pathLength(p: List<ScaledPoint>) = (1 until p.size).sumOf { dist(p[it - 1], p[it]) }

    private fun bbox(p: List<ScaledPoint>): DoubleArray {
        val minX = p.minOf { it.x }; val minY = p.minOf { it.y }
        val maxX = p.maxOf { it.x }; val maxY = p.maxOf { it.y }
        return doubleArrayOf(minX, minY, maxX - minX, maxY - minY)
    }

    private fun distToLine(p: ScaledPoint, a: ScaledPoint, b: ScaledPoint): Double {
        val dx = b.x - a.x; val dy = b.y - a.y; val len = Math.sqrt(dx * dx + dy * dy)
        if (len < 1e-9) return dist(p, a)
        // The cross product over the length gives the distance to the infinite line.
        return Math.abs(dy * (p.x - a.x) - dx * (p.y - a.y)) / len
    }

    private fun distToSegment(p: ScaledPoint, a: ScaledPoint, b: ScaledPoint): Double {
        val dx = b.x - a.x; val dy = b.y - a.y; val len2 = dx * dx + dy * dy
        // The projection parameter is clamped so the nearest point stays on the segment.
        val t = if (len2 == 0.0) 0.0 else (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0.0, 1.0)
        return dist(p, ScaledPoint(a.x + t * dx, a.y + t * dy))
    }

    private fun distToPolygon(p: ScaledPoint, v: List<ScaledPoint>): Double {
        var m = Double.MAX_VALUE
        for (i in v.indices) m = minOf(m, distToSegment(p, v[i], v[(i + 1) % v.size]))
        return m
    }

    private fun maxDeviation(p: List<ScaledPoint>): Double {
        val a = p.first(); val b = p.last()
        // Coincident ends give MAX_VALUE, so a closed stroke never passes the line test.
        if (dist(a, b) < 1e-9) return Double.MAX_VALUE
        return p.maxOf { distToLine(it, a, b) }
    }

    private fun snapAngle(a: ScaledPoint, b: ScaledPoint): ScaledPoint {
        val dx = b.x - a.x; val dy = b.y - a.y
        val L = Math.sqrt(dx * dx + dy * dy)
        val angleDeg = Math.atan2(dy, dx) * 180 / Math.PI
        // Both -180 and 180 are listed so angles on either side of the atan2 seam can snap.
        for (t in doubleArrayOf(-180.0, -135.0, -90.0, -45.0, 0.0, 45.0, 90.0, 135.0, 180.0)) {
            if (Math.abs(angleDeg - t) < 4.0) { val rad = t * Math.PI / 180; return ScaledPoint(a.x + L * Math.cos(rad), a.y + L * Math.sin(rad)) }
        }
        return b
    }

    private fun resample(p: List<ScaledPoint>, n: Int): List<ScaledPoint> {
        // step spaces n points so that both ends are included.
        val step = pathLength(p) / (n - 1)
        val o = mutableListOf(p[0]); var dSum = 0.0; var prev = p[0]
        var i = 1
        while (i < p.size && o.size < n) {
            val cur = p[i]; var d = dist(prev, cur)
            // One long input segment can take several samples, and each new sample becomes prev so
            // the rest is measured from it.
            while (dSum + d >= step && d > 0 && o.size < n) {
                val t = (step - dSum) / d
                val nx = prev.x + t * (cur.x - prev.x); val ny = prev.y + t * (cur.y - prev.y)
                prev = ScaledPoint(nx, ny); o.add(prev); dSum = 0.0; d = dist(prev, cur)
            }
            // Distance left over carries into the next segment.
            dSum += d; prev = cur; i++
        }
        // Rounding can leave the list short, so it is padded with the last input point to exactly
        // n.
        while (o.size < n) o.add(p.last())
        return o
    }

    /**
     * Algebraic least-squares circle: the 3x3 normal equations of x²+y²+Dx+Ey+F=0 are solved by
     * Cramer's rule. It returns the centre, radius and RMS radial residual.
     */
    private fun fitCircle(p: List<ScaledPoint>): Triple<ScaledPoint, Double, Double> {
        val nn = p.size.toDouble()
        var sx = 0.0; for (q in p) sx += q.x; var sy = 0.0; for (q in p) sy += q.y
        var sxx = 0.0; for (q in p) sxx += q.x * q.x; var syy = 0.0; for (q in p) syy += q.y * q.y
        var sxy = 0.0; for (q in p) sxy += q.x * q.y
        var sxxx = 0.0; for (q in p) sxxx += q.x * q.x * q.x; var syyy = 0.0; for (q in p) syyy += q.y * q.y * q.y
        var sxxy = 0.0; for (q in p) sxxy += q.x * q.x * q.y
        var sxyy = 0.0; for (q in p) sxyy += q.x * q.y * q.y
        val A = arrayOf(doubleArrayOf(sxx, sxy, sx), doubleArrayOf(sxy, syy, sy), doubleArrayOf(sx, sy, nn))
        val bv = doubleArrayOf(-(sxxx + sxyy), -(sxxy + syyy), -(sxx + syy))
        // A singular system, such as collinear points, gives zero radius and infinite residual,
        // which openShape rejects.
        val d = det3(A); if (Math.abs(d) < 1e-12) return Triple(ScaledPoint(0.0, 0.0), 0.0, Double.MAX_VALUE)
        val dD = det3(replaceColumn(bv, A, 0))
        val dE = det3(replaceColumn(bv, A, 1))
        val dF = det3(replaceColumn(bv, A, 2))
        val D = dD / d; val E = dE / d; val F = dF / d
        val fc = ScaledPoint(-D / 2, -E / 2)
        // The radius squared is the centre's squared norm minus F; a non-positive value means no
        // real circle.
        val r2 = fc.x * fc.x + fc.y * fc.y - F
        if (r2 <= 0) return Triple(fc, 0.0, Double.MAX_VALUE)
        val radius = Math.sqrt(r2)
        var resid = 0.0
        for (q in p) { val e = dist(q, fc) - radius; resid += e * e }
        resid = Math.sqrt(resid / p.size)
        return Triple(fc, radius, resid)
    }

    private fun replaceColumn(bv: DoubleArray, a: Array<DoubleArray>, col: Int): Array<DoubleArray> =
        Array(3) { r -> DoubleArray(3) { c -> if (c == col) bv[r] else a[r][c] } }

    private fun det3(m: Array<DoubleArray>) =
        m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0]) + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0])

    /**
     * Angle steps are wrapped into -pi..pi so that crossing the atan2 seam does not add a full
     * turn to a sweep.
     */
    private fun wrap(a0: Double): Double { var a = a0; while (a > Math.PI) a -= 2 * Math.PI; while (a < -Math.PI) a += 2 * Math.PI; return a }
}
