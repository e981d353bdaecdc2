/*
 * Evaluates calculator expression strings to a Double and formats results for display. eval()
 * builds a one-shot Parser whose methods follow the grammar below by mutual recursion, all reading
 * and advancing the shared cursor p. The pct and termPct flags carry percentage information from
 * postfix() through term() up to expr(), so they rely on that call nesting. Syntax and math errors
 * are thrown, never returned.
 */
package com.brararix.solvboard.ui

import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale
import kotlin.math.pow

/**
 * Tiny recursive-descent evaluator.
 * Grammar: expr := term (('+'|'-') term)* ; term := unary (('*'|'/') unary)* ;
 *          unary := ('+'|'-') unary | power ; power := postfix ('^' unary)? ;
 *          postfix := primary ('!' | '%' | '²')* ;
 *          primary := NUMBER | '(' expr ')' | func '(' expr ')' | 'pi' | 'e'
 */
object CalcEngine {

    /**
     * Parses one full expression, then skips trailing spaces; anything left over, such as the ')'
     * in "2)", is rejected so a partial parse never passes as a result.
     */
    fun eval(src: String, degrees: Boolean): Double {
        val p = Parser(src, degrees)
        val v = p.expr()
        p.skip()
        if (p.p < src.length) throw IllegalArgumentException("unexpected input")
        return v
    }

    /** Pretty-print, trimming float noise (0.30000000000004 -> 0.3). */
    fun format(v: Double): String {
        if (v.isNaN() || v.isInfinite()) throw ArithmeticException("not a number")
        // Values within 1e-12 of zero print as "0", hiding rounding residue such as sin(180) in
        // degree mode.
        if (Math.abs(v) < 1e-12) return "0"
        // Very large or very small magnitudes use nine-decimal scientific form: 1.5e13 gives
        // "1.500000000e+13", and the regex turns "00000000e" into "e" to leave "1.5e+13".
        // Everything else rounds to 12 significant digits as plain text, so 0.30000000000000004
        // becomes 0.3.
        return if (Math.abs(v) >= 1e12 || Math.abs(v) < 1e-6)
            String.format(Locale.US, "%.9e", v)
                .replace(Regex("\\.?0+e"), "e")
        else BigDecimal(v).round(MathContext(12))
            .stripTrailingZeros().toPlainString()
    }

    private class Parser(val s: String, val deg: Boolean) {
        var p = 0
        fun skip() { while (p < s.length && s[p] == ' ') p++ }
        fun peek(): Char { skip(); return if (p < s.length) s[p] else '\u0000' }

        /**
         * Left-folds terms with + and -. When the term just read was a bare percentage, it is
         * taken relative to the running sum, so "50+10%" gives 50 + 50*0.1 = 55 and "50-10%" gives
         * 45.
         */
        fun expr(): Double {
            var v = term()
            while (true) when (peek()) {
                '+' -> { p++; val t = term(); v += if (termPct) v * t else t }
                '-', '\u2212' -> { p++; val t = term(); v -= if (termPct) v * t else t }
                else -> return v
            }
        }
        private var pct = false
        private var termPct = false
        fun term(): Double {
            pct = false
            // isPct: the term is a bare percentage, applied relative to the running sum in expr()
            var v = unary(); var isPct = pct
            while (true) {
                when (peek()) {
                    '*', '\u00d7' -> { p++; v *= unary() }
                    '/', '\u00f7' -> { p++; val d = unary(); if (d == 0.0) throw ArithmeticException("divide by zero"); v /= d }
                    // Juxtaposition: "2(3)" or "2sin(90)" multiplies.
                    else -> if (startsFactor(peek())) { v *= unary() } else { termPct = isPct; return v }
                }
                // Any * or / after the first operand makes the term an ordinary value, so
                // "50+10%*2" adds 0.2 instead of scaling the sum.
                isPct = false
            }
        }
        fun startsFactor(c: Char) = c.isDigit() || c == '.' || c == '(' || c == '\u03c0' || c.isLetter()
        fun unary(): Double = when (peek()) {
            '+' -> { p++; unary() }
            '-', '\u2212' -> { p++; -unary() }
            else -> power()
        }
        /**
         * The exponent is parsed through unary(), so "2^-1" works and "2^3^2" is
         * right-associative, giving 2^9 = 512. A leading minus binds looser than ^, so "-2^2" is
         * -4.
         */
        fun power(): Double { val b = postfix(); return if (peek() == '^') { p++; b.pow(unary()) } else b }
        fun postfix(): Double {
            // pct is cleared after the operand, so a percent inside brackets or a function
            // argument does not mark the whole operand.
            var v = primary(); pct = false
            while (true) when (peek()) {
                '!' -> { p++; v = fact(v) }
                '%' -> { p++; v /= 100.0; pct = true }
                '\u00b2' -> { p++; v *= v }
                else -> return v
            }
        }
        fun fact(v: Double): Double {
            // Only whole numbers from 0 to 170 are accepted, because 171! is beyond the range of a
            // Double.
            if (v < 0 || v != Math.floor(v) || v > 170) throw ArithmeticException("factorial")
            var r = 1.0; for (i in 2..v.toInt()) r *= i; return r
        }
        fun primary(): Double {
            val c = peek()
            if (c == '(') { p++; val v = expr(); close(); return v }
            if (c == '\u03c0') { p++; return Math.PI }          // pi
            if (c.isDigit() || c == '.') {
                val st = p
                while (p < s.length && (s[p].isDigit() || s[p] == '.')) p++
                return s.substring(st, p).toDoubleOrNull() ?: throw IllegalArgumentException("number")
            }
            if (c.isLetter()) {
                val st = p
                while (p < s.length && s[p].isLetter()) p++
                val name = s.substring(st, p)
                if (name == "pi") return Math.PI
                if (name == "e") return Math.E
                // A function argument may omit parentheses, in which case a single unary operand
                // is read, so "sin 30" equals sin(30).
                val arg = if (peek() == '(') { p++; val v = expr(); close(); v } else unary()
                // In degree mode, forward trig converts its input to radians and inverse trig
                // divides its radian result back. So sin(30) gives 0.5 and asin(0.5) gives 30.
                val toRad = if (deg) Math.PI / 180 else 1.0
                return when (name) {
                    "sin" -> Math.sin(arg * toRad)
                    "cos" -> Math.cos(arg * toRad)
                    "tan" -> Math.tan(arg * toRad)
                    "asin" -> Math.asin(arg) / toRad
                    "acos" -> Math.acos(arg) / toRad
                    "atan" -> Math.atan(arg) / toRad
                    "ln" -> if (arg <= 0) throw ArithmeticException("ln") else Math.log(arg)
                    "log" -> if (arg <= 0) throw ArithmeticException("log") else Math.log10(arg)
                    "sqrt" -> if (arg < 0) throw ArithmeticException("sqrt") else Math.sqrt(arg)
                    "abs" -> Math.abs(arg)
                    else -> throw IllegalArgumentException("unknown function")
                }
            }
            throw IllegalArgumentException("unexpected input")
        }
        fun close() { if (peek() != ')') throw IllegalArgumentException("missing )"); p++ }
    }
}
