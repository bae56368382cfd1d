/*
 * Fetches the list of connected devices through the session's client.
 */
package com.welnonex.mobile.pelanggan

internal suspend fun muatPerangkatTerhubung(sesi: Sesi): List<OnuPelangganClient.PerangkatPelanggan>? = sesi.klien.perangkatTerhubung()
