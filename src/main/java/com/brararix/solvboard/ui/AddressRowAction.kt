/*
 * Builds one address row when invoked: it draws a QR code for `url`, sized from a millimetre value
 * converted through the screen density, and dims the row text. The first row gets an extra accent
 * line. Tapping the row shows a toast with the URL and copies the bare `addr.ip` to the clipboard.
 */
package com.brararix.solvboard.ui

// Finishes an address row: QR image, text colour, and a tap that copies the address.
class AddressRowAction(
    private val phones: Phones,
    private val index: Int,
    private val addr: Phones.Companion.Addr,
    private val url: String,
    private val iconView: android.widget.ImageView,
    private val sizeMm: Float,
    private val text: android.widget.TextView,
    private val row: android.widget.LinearLayout,
) : () -> Unit {
    override fun invoke() {
        with(phones.ui) {
            label(Strings.t("kindlocal"), sm, muted)
            // `sizeMm` is in millimetres, and dividing dots-per-inch by 25.4 gives pixels
            // per millimetre; for example, 20 at 320 dpi gives about 251 px.
            iconView.setImageBitmap(
                Phones.qr(url, (sizeMm * phones.act.resources.displayMetrics.densityDpi / 25.4f).toInt())
            )
        }
        text.setTextColor(phones.ui.muted)
        // Only the row at index 0 gets the starred accent line.
        if (index == 0)
            row.addView(
                Phones.accent(phones.ui, "★  " + Strings.t("appleright")),
                Ui.lpWrap().apply { topMargin = phones.ui.mm(1f) },
            )
        row.setOnClickListener {
            android.widget.Toast.makeText(
                phones.act, Strings.t("copied") + ":\n" + url,
                android.widget.Toast.LENGTH_LONG
            ).show()
            // The toast has already been shown at this point, so a clipboard failure is swallowed
            // silently.
            try {
                val cm = phones.act.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                        as android.content.ClipboardManager
                cm.setPrimaryClip(android.content.ClipData.newPlainText("ip", addr.ip))
            } catch (_: Exception) {
            }
        }
    }
}
