/*
 * Owns the devices card's state and runs its actions: muat reads the connected devices and the MAC
 * filter, bagianPerangkatBlokir blocks the device chosen in the confirmation dialog, and
 * bukaBlokir removes a blocked entry. A block or unblock that succeeds reloads the card.
 */
package com.welnonex.mobile.pelanggan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All of the card's state lives in remember slots of this composition, and the same MutableState
 * objects are passed to the Content extension, to the dialog and to every action, so a value set
 * by a coroutine in muat or bukaBlokir shows up in both places on the next recomposition.
 */
@Composable
internal fun ColumnScope.KartuPerangkat(sesi: Sesi, scope: CoroutineScope) {
    val memuat = remember { mutableStateOf(false) }
    val galat = remember { mutableStateOf<String?>(null) }
    val berhasil = remember { mutableStateOf<String?>(null) }
    val daftar = remember { mutableStateOf<List<OnuPelangganClient.PerangkatPelanggan>?>(null) }
    // Holds 1 until a filter read succeeds; after that muat replaces it with the value the ONT
    // reports.
    val mode = remember { mutableStateOf(1) }
    val blokir = remember { mutableStateOf<List<OnuPelangganClient.MacTerblokir>>(emptyList()) }
    val konfirmasi = remember { mutableStateOf<OnuPelangganClient.PerangkatPelanggan?>(null) }
    // Drops the colons and lowercases each blocked MAC, so "02:AA:BB:CC:DD:EE" becomes
    // "02aabbccddee"; the set is rebuilt on every recomposition, so it follows blokir after each
    // reload.
    val blokirMac = blokir.value.map { it.mac.replace(":", "").lowercase() }.toSet()
    // Keyed on sesi.kode, so it loads once when the card appears and again only if the code
    // changes; a new Sesi with the same code, such as the one KartuWifi hands up after a save,
    // does not reload the list.
    LaunchedEffect(sesi.kode) { muat(scope, memuat, galat, sesi, daftar, mode, blokir) }
    with(BagianPerangkatContent(scope, sesi, memuat, galat, daftar, mode, blokir, blokirMac, konfirmasi, berhasil)) {
        Content()
    }
    // The dialog exists only while konfirmasi holds a device; dismissing it or pressing Batal sets
    // konfirmasi to null, and that removes it.
    konfirmasi.value?.let { p ->
        AlertDialog(
            onDismissRequest = { konfirmasi.value = null },
            title = { Text("Blokir perangkat?") },
            text = { Text("${p.nama.ifBlank { macRapi(p.mac) }} (${macRapi(p.mac)}) tidak bisa tersambung ke WiFi ini sampai Anda membuka blokirnya.") },
            confirmButton = { BlokirButton(scope, sesi, p, memuat, galat, berhasil, mode, daftar, blokir, konfirmasi) },
            dismissButton = { TextButton(onClick = { konfirmasi.value = null }) { Text("Batal") } },
        )
    }
}

/** Baca ulang perangkat terhubung dan daftar MAC terblokir. */
internal fun muat(
    scope: CoroutineScope,
    memuat: MutableState<Boolean>,
    galat: MutableState<String?>,
    sesi: Sesi,
    daftar: MutableState<List<OnuPelangganClient.PerangkatPelanggan>?>,
    mode: MutableState<Int>,
    blokir: MutableState<List<OnuPelangganClient.MacTerblokir>>,
) {
    // These are set before the launch, so the loading state and the cleared error show at once,
    // not after the first suspension.
    memuat.value = true
    galat.value = null
    scope.launch {
        // Both reads run one after the other in the same coroutine, so the filter is read only
        // after the device read returns, whether or not that read succeeded.
        val perangkat = muatPerangkatTerhubung(sesi)
        val filter = muatMacFilter(sesi)
        // A failed read gives null and leaves the previous list in place, so the card keeps its
        // last known data next to the error message.
        if (perangkat != null) daftar.value = perangkat
        if (filter != null) {
            mode.value = filter.first
            blokir.value = filter.second
        }
        // When both reads fail, only the device-list message appears, because that case is checked
        // first.
        galat.value = when {
            perangkat == null -> "Daftar perangkat tidak terbaca dari ONT"
            filter == null -> "Daftar MAC yang diblokir tidak terbaca dari ONT"
            else -> null
        }
        // berhasil is not touched here, so a success message set before a reload stays visible
        // through it.
        memuat.value = false
    }
}

/** Blokir perangkat yang dipilih di dialog konfirmasi. */
internal fun bagianPerangkatBlokir(
    scope: CoroutineScope,
    memuat: MutableState<Boolean>,
    galat: MutableState<String?>,
    berhasil: MutableState<String?>,
    sesi: Sesi,
    mode: MutableState<Int>,
    daftar: MutableState<List<OnuPelangganClient.PerangkatPelanggan>?>,
    blokir: MutableState<List<OnuPelangganClient.MacTerblokir>>,
    konfirmasi: MutableState<OnuPelangganClient.PerangkatPelanggan?>,
    perangkat: OnuPelangganClient.PerangkatPelanggan,
) {
    // The dialog closes and the old messages are cleared as soon as the block is confirmed, before
    // the write starts.
    konfirmasi.value = null
    memuat.value = true
    galat.value = null
    berhasil.value = null
    scope.launch {
        val r = tambahMacBlokir(sesi, perangkat, mode)
        // On failure memuat stays false and no reload runs, so the lists stay as they were; on
        // success muat sets memuat straight back to true.
        memuat.value = false
        if (!r.ok) {
            galat.value = r.pesan
            return@launch
        }
        berhasil.value = "${perangkat.nama.ifBlank { macRapi(perangkat.mac) }} diblokir."
        muat(scope, memuat, galat, sesi, daftar, mode, blokir)
    }
}

/** Buka blokir satu MAC (dihapus dari filter menurut indeksnya). */
internal fun bukaBlokir(
    scope: CoroutineScope,
    memuat: MutableState<Boolean>,
    galat: MutableState<String?>,
    berhasil: MutableState<String?>,
    sesi: Sesi,
    daftar: MutableState<List<OnuPelangganClient.PerangkatPelanggan>?>,
    mode: MutableState<Int>,
    blokir: MutableState<List<OnuPelangganClient.MacTerblokir>>,
    m: OnuPelangganClient.MacTerblokir,
) {
    memuat.value = true
    galat.value = null
    berhasil.value = null
    scope.launch {
        val r = hapusMacBlokir(sesi, m)
        memuat.value = false
        if (!r.ok) {
            galat.value = r.pesan
            return@launch
        }
        berhasil.value = "Blokir ${macRapi(m.mac)} dibuka."
        muat(scope, memuat, galat, sesi, daftar, mode, blokir)
    }
}

/** MAC untuk dibaca: "aabbccddeeff" → "AA:BB:CC:DD:EE:FF". */
internal fun macRapi(mac: String): String {
    // Keeps only letters and digits, uppercased; exactly 12 of them are paired with colons, so
    // "a4-5e-60-11-22-33" gives "A4:5E:60:11:22:33". Any other length returns the whole input
    // uppercased, separators included.
    val hex = mac.filter { it.isLetterOrDigit() }.uppercase()
    return if (hex.length == 12) hex.chunked(2).joinToString(":") else mac.uppercase()
}
