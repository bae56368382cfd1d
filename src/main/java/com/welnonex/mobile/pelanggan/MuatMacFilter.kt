/*
 * Fetches the MAC filter as an integer paired with its blocked entries.
 */
package com.welnonex.mobile.pelanggan

internal suspend fun muatMacFilter(sesi: Sesi): Pair<Int, List<OnuPelangganClient.MacTerblokir>>? = sesi.klien.macFilter()
