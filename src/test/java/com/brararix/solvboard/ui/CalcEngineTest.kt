/*
 * Checks CalcEngine.eval with CalcEngine.format on typed expressions: precedence, percent after +
 * or ×, right-associative powers, unary minus binding looser than ^, degree and radian modes, and
 * the exceptions eval throws.
 */
package com.brararix.solvboard.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CalcEngineTest {
    private fun calc(s: String, deg: Boolean = true) = CalcEngine.format(CalcEngine.eval(s, deg))

    @Test fun precedencePercentAndPowers() {
        assertEquals("14", calc("2+3×4"))
        // A percent after + is taken of the left side: 50 + 10% of 50 gives 55.
        assertEquals("55", calc("50+10%"))
        // Before ×, 10% is just 0.1: 50 + 0.1 × 2 = 50.2. Likewise sqrt(0.25) = 0.5.
        assertEquals("50.2", calc("50+10%*2"))
        assertEquals("50.5", calc("50+sqrt(25%)"))
        // 2^(3^2) = 2^9 = 512.
        assertEquals("512", calc("2^3^2"))
        assertEquals("-4", calc("-2^2"))
        // format shows 0.3 even though the double sum is not exactly 0.3.
        assertEquals("0.3", calc("0.1+0.2"))
    }

    @Test fun degreesAndRadians() {
        assertEquals("0.5", calc("sin(30)"))
        assertEquals("30", calc("asin 0.5"))
        assertEquals("0", calc("sin(pi)", deg = false))
    }

    @Test fun errorsAreThrown() {
        assertThrows(IllegalArgumentException::class.java) { CalcEngine.eval("2)", true) }
        assertThrows(ArithmeticException::class.java) { CalcEngine.eval("1/0", true) }
        // 171! is too large for a double, so eval throws.
        assertThrows(ArithmeticException::class.java) { CalcEngine.eval("171!", true) }
    }
}
