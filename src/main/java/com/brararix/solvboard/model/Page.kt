/*
 * Holds a page's objects as one list that is always replaced whole, with undo and redo kept as
 * stacks of earlier lists. Edits go through set, which pushes the current list first, while undo
 * and redo move lists between the two stacks.
 */
package com.brararix.solvboard.model

import java.util.UUID

/** A page = ordered scene graph + per-page undo/redo. Undo history is capped;
 *  a new change discards the redo stack. */
class Page(
    var id: String = UUID.randomUUID().toString(),
    var template: String = "blank",
) {
    var objects: List<Obj> = emptyList()
        private set
    private val undo = ArrayList<List<Obj>>()
    private val redo = ArrayList<List<Obj>>()

    /** Call BEFORE mutating [objects]. Past 200 entries the oldest 50 are dropped. */
    fun checkpoint() {
        undo.add(objects)
        redo.clear()
        // So the 201st push leaves 151 entries.
        if (undo.size > 200) undo.subList(0, 50).clear()
    }

    /**
     * Records no undo step for this change.
     */
    fun setNoCheckpoint(next: List<Obj>) { objects = next }

    fun set(next: List<Obj>) { checkpoint(); objects = next }

    fun add(o: Obj) { set(objects + o) }

    fun removeWhere(pred: (Obj) -> Boolean) {
        val next = objects.filterNot(pred)
        // Checkpoints only when something was removed, so a filter that matches nothing adds no
        // undo step.
        if (next.size != objects.size) set(next)
    }

    fun clear() { if (objects.isNotEmpty()) set(emptyList()) }

    val isEmpty get() = objects.isEmpty()

    val canUndo get() = undo.isNotEmpty()
    val canRedo get() = redo.isNotEmpty()

    fun undo(): Boolean {
        if (undo.isEmpty()) return false
        redo.add(objects)
        objects = undo.removeAt(undo.size - 1)
        return true
    }

    fun redo(): Boolean {
        if (redo.isEmpty()) return false
        undo.add(objects)
        objects = redo.removeAt(redo.size - 1)
        return true
    }

    val strokes get() = objects.filterIsInstance<StrokeObj>()
}
