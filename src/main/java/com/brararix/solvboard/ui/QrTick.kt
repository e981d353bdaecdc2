/*
 * Once-a-second loop that rewrites the QR block's status text and colour from the `seen()` count
 * and `phones.selfOk`. It reposts itself on `phones.main` until the box is detached.
 */
package com.brararix.solvboard.ui

// Refreshes the QR block's status line every second. The tag marks that the
// box has been seen once; after that the loop stops when it is detached.
class QrTick(
    private val box: android.widget.LinearLayout,
    private val seen: () -> Int,
    private val status: android.widget.TextView,
    private val phones: Phones,
) : Runnable {
    override fun run() {
        // On the first run the box may not be attached yet, so a null tag lets it proceed. From
        // then on, detachment ends the loop.
        if (!box.isAttachedToWindow && box.tag != null) return
        box.tag = 1
        val n = seen()
        status.text = when {
            // `selfOk` is compared with `false`, so a null value falls through to the phone count
            // rather than showing the failure.
            phones.selfOk == false -> "⚠ " + Strings.t("selffail")
            n > 0 -> "📱 $n " + Strings.t("phonesopened")
            else -> Strings.t("nophonesyet")
        }
        status.setTextColor(
            when {
                phones.selfOk == false -> android.graphics.Color.rgb(255, 140, 120)
                n > 0 -> android.graphics.Color.rgb(120, 230, 150)
                else -> phones.ui.sub
            }
        )
        phones.main.postDelayed(this, 1000)
    }
}
