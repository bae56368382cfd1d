/*
 * The connect step: coba logs in to one address and checks the access code against the PPPoE user
 * that ONT reports; cari runs coba over the candidate addresses of Jaringan, in order, and turns
 * the outcome into one message for the code-entry screen.
 */
package com.welnonex.mobile.pelanggan

import android.content.Context

/** Satu alamat: login, cocokkan kode dengan PPPoE user, lalu baca identitas & SSID 1. */
internal suspend fun coba(ip: String, kode: String): HasilCoba {
    val klien = OnuPelangganClient(ip)
    val masuk = klien.masuk()
    if (!masuk.ok) return HasilCoba.Salah(masuk.pesan)
    val user = klien.usernamePppoe() ?: return HasilCoba.Salah("Username PPPoE tidak terbaca dari ONT $ip")
    if (!KodeOnt.cocok(kode, ip, user)) return HasilCoba.Salah("Kode akses bukan untuk ONT ini", bukanOntIni = true)
    val ssid = klien.ssid(0) ?: return HasilCoba.Salah("WiFi (SSID 1) tidak terbaca dari ONT $ip")
    return HasilCoba.Sukses(Sesi(kode, ip, user, klien, klien.identitas(), ssid))
}

/** Cari ONT milik kode ini di antara alamat kandidat. */
internal suspend fun cari(context: Context, kode: String): HasilCari {
    // A code that does not decode is refused before any address is tried.
    val isi = KodeOnt.baca(kode)
        ?: return HasilCari(null, "Kode akses tidak valid. Periksa lagi ke-15 karakternya.", false)
    var bukanOntIni = false
    for (ip in Jaringan.kandidat(context, isi.ip)) {
        when (val h = coba(ip, kode)) {
            is HasilCoba.Sukses -> return HasilCari(h.sesi, "Terhubung ke ONT $ip", false)
            is HasilCoba.Salah -> if (h.bukanOntIni) bukanOntIni = true
        }
    }
    return if (bukanOntIni) {
        HasilCari(null, "Kode akses ini bukan untuk ONT di jaringan ini.", true)
    } else {
        HasilCari(null, "ONT tidak dapat dihubungi. Pastikan HP tersambung ke WiFi dari ONT Anda.", false)
    }
}
