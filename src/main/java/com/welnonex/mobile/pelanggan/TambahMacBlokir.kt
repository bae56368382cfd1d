/*
 * Adds a device's MAC to the filter, first switching the filter to mode 1; a failed switch is
 * returned early.
 */
package com.welnonex.mobile.pelanggan

import androidx.compose.runtime.MutableState

internal suspend fun tambahMacBlokir(sesi: Sesi, perangkat: OnuPelangganClient.PerangkatPelanggan, mode: MutableState<Int>): OnuPelangganClient.Res {
    if (mode.value != 1) { val m = sesi.klien.setMacMode(1); if (!m.ok) return m }   // pastikan mode block
    return sesi.klien.tambahMac(perangkat.mac)
}
