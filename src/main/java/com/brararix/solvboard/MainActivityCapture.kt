/*
 * Screen capture, write-on-screen and the floating bubble on the board screen ([capture]), as
 * extensions of MainActivity.
 */
package com.brararix.solvboard

fun MainActivity.startCapture() {}
fun MainActivity.startLive() {}
fun MainActivity.startBubble() {}
