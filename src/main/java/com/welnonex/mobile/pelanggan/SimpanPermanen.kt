/*
 * Asks the session's client to save permanently, returning a Boolean and a String.
 */
package com.welnonex.mobile.pelanggan

internal suspend fun simpanPermanen(sesi: Sesi): Pair<Boolean, String> = sesi.klien.simpanPermanen()
