/*
 * The board screen's tools, dialogs and settings ([tools]), as extensions of MainActivity.
 */
package com.brararix.solvboard

import android.app.Dialog
import android.graphics.RectF
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.brararix.solvboard.model.PenStyle
import java.util.Random
import kotlin.jvm.internal.Ref

fun MainActivity.showPenOptions(slot: Int) {}
fun MainActivity.showTools() {}
fun MainActivity.showInsert() {}
fun MainActivity.showSelectionBar(r: RectF?) {}
fun MainActivity.showBackground() {}
fun MainActivity.showTemplate() {}
fun MainActivity.showSettings() {}
fun MainActivity.showAbout() {}
fun MainActivity.showReport() {}
fun MainActivity.askScreenSize() {}

fun MainActivity.Companion.runLambda257(ref: Ref.BooleanRef, activity: MainActivity, view: TextView, random: Random, text: EditText): Any? = null
fun MainActivity.Companion.clickLambda263(style: PenStyle, i: Int, activity: MainActivity, j: Int, dialog: Dialog, view: View?) {}
fun MainActivity.Companion.clickLambda68(ref: Ref.ObjectRef<Any>, item: Any?, function: (Any?) -> Any?, list: List<*>, layout: LinearLayout, activity: MainActivity, view: View?) {}
