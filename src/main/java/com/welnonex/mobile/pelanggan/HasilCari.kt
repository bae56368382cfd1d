/*
 * Carries a lookup outcome: an optional Sesi, a message text and the bukanOntIni flag.
 */
package com.welnonex.mobile.pelanggan

internal data class HasilCari(
    val sesi: Sesi?,
    val pesan: String,
    val bukanOntIni: Boolean,
)
