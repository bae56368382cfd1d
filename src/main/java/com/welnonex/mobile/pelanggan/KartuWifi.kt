/*
 * Owns the WiFi card's state, fills it from the session's SSID, and saves a change to the ONT. A
 * change that took effect but was not saved permanently is kept in Simpanan with perluSimpan set,
 * so the next connection retries the permanent save.
 */
package com.welnonex.mobile.pelanggan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.KartuWifi(sesi: Sesi, simpanan: Simpanan, scope: CoroutineScope, onSesiBaru: (Sesi) -> Unit) {
    // The fields are seeded from sesi only the first time they are remembered; a later Sesi from
    // onSesiBaru does not reset them, but adaPerubahan compares them with that new Sesi.
    val nama = remember { mutableStateOf(sesi.ssid.nama) }
    val kunci = remember { mutableStateOf(sesi.ssid.kunci) }
    val simpan = remember { mutableStateOf(false) }
    val lihatKunci = remember { mutableStateOf(false) }
    val galat = remember { mutableStateOf<String?>(null) }
    val berhasil = remember { mutableStateOf<String?>(null) }
    val peringatanPermanen = remember { mutableStateOf<String?>(null) }
    // After a successful save the session is replaced with the saved values, so the fields equal
    // it again and adaPerubahan turns false.
    val adaPerubahan = nama.value != sesi.ssid.nama || kunci.value != sesi.ssid.kunci
    // Any encryption value other than 0 demands a key of at least 8 characters; with 0 the key
    // length is not checked, but the name still must not be blank.
    val perluKunci = sesi.ssid.encryption != 0
    val bolehSimpan = adaPerubahan && !simpan.value && nama.value.isNotBlank() &&
        (!perluKunci || kunci.value.length >= 8)
    LayarWifiCardContent(
        nama, kunci, simpan, lihatKunci, galat, berhasil, peringatanPermanen, sesi, simpanan, scope,
        adaPerubahan, perluKunci, bolehSimpan, onSesiBaru,
    )
}

/** Tulis nama & kunci SSID 1 ke ONT, lalu tampilkan hasilnya. */
internal fun simpanKeOnt(
    nama: MutableState<String>,
    kunci: MutableState<String>,
    sesi: Sesi,
    scope: CoroutineScope,
    simpan: MutableState<Boolean>,
    galat: MutableState<String?>,
    berhasil: MutableState<String?>,
    peringatanPermanen: MutableState<String?>,
    simpanan: Simpanan,
    onSesiBaru: (Sesi) -> Unit,
) {
    // Only the name is trimmed, so "  Rumah " is saved as "Rumah", while spaces in the key are
    // kept.
    val namaBaru = nama.value.trim()
    val kunciBaru = kunci.value
    simpan.value = true
    galat.value = null
    berhasil.value = null
    scope.launch {
        val hasil = sesi.klien.ubahSsid1(namaBaru, kunciBaru, sesi.ssid.encryption)
        simpan.value = false
        if (!hasil.ok) {
            galat.value = hasil.pesan
            return@launch
        }
        berhasil.value = hasil.pesan
        peringatanPermanen.value = if (hasil.permanen) null
        else "Perubahan belum tersimpan permanen di ONT dan bisa hilang bila ONT dinyalakan ulang. Aplikasi mencoba menyimpannya lagi saat terhubung berikutnya."
        // The change is also queued when the write reports terputus, even if it was saved
        // permanently; PelangganApp then runs simpanPermanen on the next connection and clears
        // perluSimpan only if that succeeds.
        if (!hasil.permanen || hasil.terputus) {
            simpanan.ssidDiinginkan = namaBaru
            simpanan.kunciDiinginkan = kunciBaru
            simpanan.perluSimpan = true
        }
        // The field takes the trimmed name so that it matches the new session; a blank key leaves
        // the session's old key in place.
        nama.value = namaBaru
        onSesiBaru(sesi.copy(ssid = sesi.ssid.copy(nama = namaBaru, kunci = kunciBaru.ifBlank { sesi.ssid.kunci })))
    }
}

/** Password acak 12 karakter, tanpa huruf/angka yang mudah tertukar. */
internal fun acakKunci(): String {
    // 54 characters: a–z and A–Z without i, l and o, plus the digits 2–9.
    val huruf = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ23456789"
    val acak = SecureRandom()
    // Each of the 12 positions is drawn on its own with SecureRandom.nextInt(54), so characters
    // can repeat.
    return (1..12).map { huruf[acak.nextInt(huruf.length)] }.joinToString("")
}
