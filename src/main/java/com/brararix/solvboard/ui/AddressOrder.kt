/*
 * Sorts addresses so that the interface named `main` comes first whatever its kind, followed by
 * Wi-Fi, cabled and the rest.
 */
package com.brararix.solvboard.ui

// Orders addresses: the current interface first, then Wi-Fi, then cabled,
// anything else after.
class AddressOrder(private val main: String) : Comparator<Phones.Companion.Addr> {
    private fun rank(a: Phones.Companion.Addr) = when {
        a.iface == main -> 0
        a.kind == "wifi" -> 1
        a.kind == "cable" -> 2
        else -> 3
    }

    /**
     * Addresses of equal rank compare as 0.
     */
    override fun compare(a: Phones.Companion.Addr, b: Phones.Companion.Addr) =
        compareValues(rank(a), rank(b))
}
