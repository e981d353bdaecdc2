/*
 * Draws a fixed periodic-table image. render sizes a bitmap for an 18-column by 10-row grid and
 * paints a dark rounded background. Then, for atomic numbers 1 to 118, it takes the grid cell from
 * pos, the fill from color and the label from symbols, and draws a rounded cell with number and
 * symbol. Rows 9 and 10 are pushed down an extra 0.6 cell. Every call builds a new bitmap; nothing
 * is cached.
 */
package com.brararix.solvboard.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/**
 * The periodic table of the elements, rendered into a single Bitmap with one colored cell per
 * element and the f-block on two separate rows below the main table.
 */
object PeriodicTable {

    /**
     * The 118 symbols are in atomic-number order, so symbols[z - 1] belongs to element z.
     */
    private val symbols = (
        "H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr " +
            "Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu " +
            "Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr " +
            "Rf Db Sg Bh Hs Mt Ds Rg Cn Nh Fl Mc Lv Ts Og"
        ).split(' ')

    /** 1-based (row, group) for atomic number [z]; the f-block sits on rows 9 and 10. */
    private fun pos(z: Int): Pair<Int, Int> = when {
        z == 1 -> 1 to 1
        z == 2 -> 1 to 18
        z <= 4 -> 2 to (z - 2)
        z <= 10 -> 2 to (z + 8)
        z <= 12 -> 3 to (z - 10)
        z <= 18 -> 3 to z
        // Branches are tested in order, so each one covers only the numbers above the previous
        // bound. For example, z = 26 gives row 4, group 26 - 18 = 8.
        z <= 36 -> 4 to (z - 18)
        z <= 54 -> 5 to (z - 36)
        z <= 56 -> 6 to (z - 54)
        z <= 70 -> 9 to (z - 54)      // La..Yb: 57..70 -> groups 3..16
        z <= 86 -> 6 to (z - 68)      // Lu..Rn: 71..86 -> groups 3..18
        z <= 88 -> 7 to (z - 86)
        z <= 102 -> 10 to (z - 86)    // Ac..No: 89..102 -> groups 3..16
        else -> 7 to (z - 100)        // Lr..Og: 103..118 -> groups 3..18
    }

    /**
     * The first matching branch wins. The lanthanide and actinide ranges include 71 and 103 even
     * though pos places those two in the main table.
     */
    private fun color(z: Int): Int = when (z) {
        3, 11, 19, 37, 55, 87 -> 0xFFF87171.toInt()     // alkali metals
        4, 12, 20, 38, 56, 88 -> 0xFFFBBF24.toInt()     // alkaline earth
        in 57..71 -> 0xFFFB923C.toInt()                 // lanthanides
        in 89..103 -> 0xFFE28BC8.toInt()                // actinides
        2, 10, 18, 36, 54, 86, 118 -> 0xFFC084FC.toInt() // noble gases
        9, 17, 35, 53, 85, 117 -> 0xFFF472B6.toInt()    // halogens
        5, 14, 32, 33, 51, 52, 84 -> 0xFFA3E635.toInt() // metalloids
        1, 6, 7, 8, 15, 16, 34 -> 0xFF4ADE80.toInt()    // nonmetals
        13, 31, 49, 50, 81, 82, 83, 113, 114, 115, 116 -> 0xFF2DD4BF.toInt() // post-transition
        else -> 0xFF60A5FA.toInt()                      // transition metals
    }

    fun render(): Bitmap {
        val cell = 78f
        val gap = 4f
        val pad = 30f
        val cols = 18
        val rows = 10
        // w = 18*78 + 60 = 1464 and h = 10*78 + 46.8 + 60 = 886.8, which truncates to 886.
        val w = (cols * cell + 2 * pad).toInt()
        val h = (rows * cell + cell * 0.6f + 2 * pad).toInt() // extra space before the lanthanide/actinide rows

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        c.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), 18f, 18f, boxPaint.apply { color = 0xFF111827.toInt() })

        val num = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCC000000.toInt(); textSize = 15f }
        val sym = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF000000.toInt(); textSize = 32f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
        }

        for (z in 1..118) {
            val (period, group) = pos(z)
            val x = pad + (group - 1) * cell
            // For example, z = 57 (row 9) lands at y = 30 + 8*78 + 46.8 = 700.8.
            val y = pad + (period - 1) * cell + if (period >= 9) cell * 0.6f else 0f
            boxPaint.color = color(z)
            c.drawRoundRect(RectF(x + gap / 2, y + gap / 2, x + cell - gap / 2, y + cell - gap / 2), 8f, 8f, boxPaint)
            c.drawText(z.toString(), x + 8, y + 20, num)
            // The symbol is centered horizontally in the cell, with its baseline 16 px below the
            // cell center.
            c.drawText(symbols[z - 1], x + cell / 2, y + cell / 2 + 16, sym)
        }

        // Title.
        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); textSize = 36f }
        // The baseline y = 79.5 falls inside the first row band, where pos places cells only in
        // groups 1 and 18, so the title sits in that empty stretch.
        c.drawText("Periodic Table of the Elements", 202.79999f + pad, 19.5f + pad + pad, title)
        return bmp
    }
}
