/*
 * An attempt ends as Sukses holding a Sesi, or as Salah holding a message and bukanOntIni, which
 * is false by default.
 */
package com.welnonex.mobile.pelanggan

internal sealed interface HasilCoba {
    data class Sukses(val sesi: Sesi) : HasilCoba
    data class Salah(val pesan: String, val bukanOntIni: Boolean = false) : HasilCoba
}
