/*
 * Removes a blocked entry from the filter by its index, not its MAC.
 */
package com.welnonex.mobile.pelanggan

internal suspend fun hapusMacBlokir(sesi: Sesi, item: OnuPelangganClient.MacTerblokir): OnuPelangganClient.Res =
    sesi.klien.hapusMac(item.indeks)
