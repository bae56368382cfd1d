/*
 * Fetches the list of connected devices through the session's client.
 */
package com.welnonex.mobile.pelanggan

private suspend fun muatPerangkatTerhubung(sesi: Sesi): List<OnuPelangganClient.PerangkatPelanggan> = sesi.klien.perangkatTerhubung()
