/*
 * Runs one frame of a name shuffle. Each frame shows a random pool name, plays a tick and reposts
 * itself with a longer delay. After 16 frames it shows final, adds it to activity.picked and plays
 * the win sound.
 */
package com.brararix.solvboard

import android.widget.TextView
import com.brararix.solvboard.ui.Sounds
import java.util.Random
import kotlin.jvm.internal.Ref

// One step of the picker animation: shows random names, slowing down, then the final pick.
class PickerShuffleStep internal constructor(
    private val count: Ref.IntRef,
    private val shown: TextView,
    private val pool: Ref.ObjectRef<List<String>>,
    private val rng: Random,
    private val activity: MainActivity,
    private val final: String
) : Runnable {
    override fun run() {
        if (count.element < 16) {
            // The pool must not be empty, because nextInt(0) throws.
            shown.text = pool.element[rng.nextInt(pool.element.size)]
            count.element++
            Sounds.tick()
            // The delay grows by 12 ms per frame: 52 ms after the first frame and 232 ms after the
            // sixteenth.
            activity.main.postDelayed(this, count.element * 12L + 40L)
        } else {
            shown.text = final
            activity.picked.add(final)
            Sounds.win()
        }
    }
}
