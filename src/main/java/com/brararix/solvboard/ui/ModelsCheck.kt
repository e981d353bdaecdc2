/*
 * Bundles a shared Ref.ObjectRef holder, an AiPreset, three EditTexts, a status TextView, a
 * container and the AssistantPanel, and invoke() passes all of them unchanged to
 * AssistantPanel.onAction and returns its result.
 */
package com.brararix.solvboard.ui

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.brararix.solvboard.ai.AiPreset
import kotlin.jvm.internal.Ref

class ModelsCheck(
    val ref: Ref.ObjectRef<Any?>,
    val preset: AiPreset,
    val address: EditText,
    val model: EditText,
    val key: EditText,
    val status: TextView,
    val container: LinearLayout,
    val panel: AssistantPanel
) : () -> Any? {
    override fun invoke():
        Any? = AssistantPanel.onAction(
        ref,
        preset,
        address,
        model,
        key,
        status,
        container,
        panel,
    )
}
