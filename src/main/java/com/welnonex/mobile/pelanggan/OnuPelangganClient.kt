/*
 * Talks to an ONT's JSON web API over plain HTTP and turns its replies into small result types for
 * a phone app. Logging in with an MD5-hashed password yields a token that each instance keeps and
 * sends as the Authorization header. Reads go through baca, which refreshes the token when needed
 * and retries once on session errors. Writes go through tulis, which holds a mutex shared by all
 * instances and retries busy replies. ubahSsid1 chains a read, a write, a permanent save via
 * simpanPermanen and a read-back check; the save routine caches the module that worked, or
 * remembers that none did.
 */
package com.welnonex.mobile.pelanggan

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Klien konfigurasi ONT (HTTP /get.json & /post.json) untuk HP pelanggan.
 *
 * Tiap instance menyimpan token ONT-nya sendiri. Penulisan konfigurasi
 * diserialkan lewat satu mutex bersama untuk semua instance.
 */
class OnuPelangganClient(
    val ip: String,
    val user: String = "admin",
    val pass: String = "admin",
    private val timeoutMs: Int = 10_000,
) {
    /**
     * A blank token means not logged in. siap checks this before each read or write.
     */
    @Volatile private var token: String = ""
    /**
     * Milliseconds at which the current token was stored. siap logs in again once it is more than
     * 4 minutes old.
     */
    @Volatile private var tokenWaktu: Long = 0L

    /**
     * ok is true only when the reply body parses as JSON with code 0. pesan holds the ONT
     * description, or a "Kode HTTP n" fallback. json is null for non-JSON bodies and for
     * exceptions.
     */
    data class Res(val ok: Boolean, val pesan: String, val json: JSONObject? = null)

    // Password dikirim sebagai hex MD5.
    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * A null body makes a GET and a non-null body makes a POST. The connect timeout comes from
     * timeoutMs, but the read timeout is fixed at 12 s. The token is sent raw, with no scheme
     * prefix, and only when it is not blank.
     */
    private fun conn(path: String, body: String?): HttpURLConnection =
        (URL("http://$ip$path").openConnection() as HttpURLConnection).apply {
            requestMethod = if (body == null) "GET" else "POST"
            connectTimeout = timeoutMs
            readTimeout = 12_000
            setRequestProperty("Referer", "http://$ip/")
            setRequestProperty("Origin", "http://$ip")
            setRequestProperty("Accept", "application/json, text/plain, */*")
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36")
            if (token.isNotBlank()) setRequestProperty("Authorization", token)
            if (body != null) {
                doOutput = true; setRequestProperty("Content-Type", "application/json")
            }
        }

    /**
     * Performs exactly one request and never throws: any exception becomes Res(false, message).
     * For non-2xx responses the error stream is read, so an error JSON body is still parsed.
     * Success depends on the JSON code, not the HTTP status. For example, HTTP 200 with
     * {"code":10102,"description":"x"} gives ok=false and pesan "x".
     */
    private fun sekali(path: String, body: String?): Res = try {
        val c = conn(path, body)
        val kode: Int
        val raw: String
        try {
            if (body != null) c.outputStream.use { it.write(body.toByteArray()) }
            kode = c.responseCode
            raw = (if (kode in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
        } finally { c.disconnect() }
        // A body that is not JSON gives js=null, so okCode is false and pesan falls back to the
        // HTTP status text.
        val js = runCatching { JSONObject(raw) }.getOrNull()
        // Sukses hanya kalau ONT membalas code=0.
        val okCode = (js?.optInt("code", -1) ?: -1) == 0
        val des = js?.optString("description").orEmpty()
        Res(okCode, des.ifBlank { "Kode HTTP $kode" }, js)
    } catch (e: Exception) { Res(false, e.message ?: "Gagal menghubungi ONT") }

    /** Login ke ONT dan simpan token untuk request berikutnya. */
    suspend fun masuk(): Res = withContext(Dispatchers.IO) {
        // The login goes through the same POST endpoint as writes, with module "login".
        val r1 = sekali("/post.json", JSONObject()
            .put("module", "login").put("username", user)
            .put("encryPassword", md5(pass)).toString())
        // The token is taken from the top-level "token" field first, then from "data.token".
        var tok = r1.json?.optString("token").orEmpty()
        if (tok.isBlank()) tok = r1.json?.optJSONObject("data")?.optString("token").orEmpty()
        // The token and its timestamp change only on success. A failed login leaves any earlier
        // token in place.
        if (r1.ok && tok.isNotBlank()) {
            token = tok; tokenWaktu = System.currentTimeMillis()
            return@withContext Res(true, "ok")
        }
        // Separates an accepted login that returned no token from a rejected login.
        Res(false, if (r1.ok) "ONT tidak memberi token" else r1.pesan)
    }

    // Login ulang kalau belum punya token atau token berumur lebih dari 4 menit.
    private suspend fun siap() { if (token.isBlank() || System.currentTimeMillis() - tokenWaktu > 4 * 60_000) masuk() }

    /** GET modul, dengan login ulang sekali kalau ONT bilang session habis (10102/10104). */
    suspend fun baca(modul: String): Res = withContext(Dispatchers.IO) {
        // The result of siap is ignored, so a failed login still lets the request go out. The
        // caller then sees the ONT's error.
        siap()
        val r = sekali("/get.json?module=$modul", null)
        // The retry logic matches the JSON code. Clearing the token forces siap to log in, and
        // the request is repeated exactly once. That second result is returned as is.
        if (!r.ok && r.json?.optInt("code") in listOf(10102, 10104)) {
            token = ""; siap()
            sekali("/get.json?module=$modul", null)
        } else r
    }

    /** POST modul. Balasan 10106 / -1 dicoba ulang sampai 4× dengan jeda 3 dtk. */
    suspend fun tulis(modul: String, isi: JSONObject): Res = withContext(Dispatchers.IO) {
        // The lock is held across login, every retry and every sleep. A busy ONT can therefore
        // block writes from all instances for about 12 s of sleeping plus the request times.
        kunci.withLock {
            siap()
            // Works on a copy, so the caller's object never gains the "module" key. For example,
            // {"macmode":1} with modul "macfileter_config" becomes
            // {"macmode":1,"module":"macfileter_config"}.
            val payload = JSONObject(isi.toString()).put("module", modul).toString()
            var r = sekali("/post.json", payload); var i = 0
            // Only replies whose JSON code is 10106 or -1 are repeated. With i up to 4, that
            // makes at most 5 attempts, with Thread.sleep blocking the IO thread between them.
            while (!r.ok && i < 4 && r.json?.optInt("code") in listOf(10106, -1)) {
                Thread.sleep(3000); r = sekali("/post.json", payload); i++
            }
            r
        }
    }

    // ── Identitas & parsing ───────────────────────────────────────────────────
    data class Identitas(val model: String = "", val sn: String = "", val gponSn: String = "", val versi: String = "")

    suspend fun identitas(): Identitas? {
        /**
         * Returns null when the read produced no JSON. Missing fields become empty strings.
         */
        val js = baca("dev_info").json ?: return null
        return Identitas(
            js.optString("model"), js.optString("sn"),
            js.optString("gpon_sn"), js.optString("software_version"),
        )
    }

    /** Band aktif 2.4G/5G + objek wlan band-nya. */
    private fun bandAktif(j: JSONObject): Pair<String, JSONObject>? {
        val wlan = j.optJSONObject("wlan") ?: return null
        // Returns the first band present, checking 2_4G before 5G. It does not check whether that
        // band is enabled.
        for (b in listOf("2_4G", "5G")) wlan.optJSONObject(b)?.let { return b to it }
        return null
    }

    /** Semua band yang ONT punya. */
    private fun bandSemua(j: JSONObject): List<Pair<String, JSONObject>> {
        val wlan = j.optJSONObject("wlan") ?: return emptyList()
        // Keeps the 2_4G then 5G order and skips absent bands. Returns an empty list when "wlan"
        // is missing.
        return listOf("2_4G", "5G").mapNotNull { b -> wlan.optJSONObject(b)?.let { b to it } }
    }

    /**
     * aktif defaults to true when ssid_enable is missing. sembunyi is true exactly when
     * broadcast_enable equals 1.
     */
    data class Ssid(
        val index: Int = 0, val nama: String = "", val aktif: Boolean = true,
        val sembunyi: Boolean = false, val encryption: Int = 0, val kunci: String = "",
        val maksClient: Int = 0,
    )

    /** SSID ke-[index] di band aktif → nama, password, enkripsi, dll. */
    suspend fun ssid(index: Int): Ssid? {
        val js = baca("wlan_config").json ?: return null
        /**
         * Only the band chosen by bandAktif is read, so on a device with both bands the index
         * refers to the 2_4G list.
         */
        val (_, band) = bandAktif(js) ?: return null
        val arr = band.optJSONArray("SSID") ?: return null
        /**
         * An index past the end gives null. A negative index also ends up null, because
         * optJSONObject returns null for it.
         */
        if (index >= arr.length()) return null
        val s = arr.optJSONObject(index) ?: return null
        return Ssid(
            index, s.optString("ssid"), s.optInt("ssid_enable", 1) == 1,
            s.optInt("broadcast_enable", 0) == 1, s.optInt("encryption", 0),
            s.optString("wpa_pre_shared_key"), s.optInt("maximum_clients", 0),
        )
    }

    /** Username PPPoE pertama yang terisi (ppp.username) dari modul wan_confignew; null kalau tidak ada. */
    suspend fun usernamePppoe(): String? {
        val res = baca("wan_confignew")
        if (!res.ok) return null
        val arr = res.json?.optJSONArray("wan") ?: return null
        for (i in 0 until arr.length()) {
            // Returns the first non-blank username after trimming. Entries without a "ppp" object
            // count as blank.
            val u = arr.optJSONObject(i)?.optJSONObject("ppp")?.optString("username")?.trim().orEmpty()
            if (u.isNotBlank()) return u
        }
        return null
    }

    /**
     * permanen reports whether simpanPermanen succeeded. terputus is true when the read-back after
     * writing failed.
     */
    data class HasilUbah(
        val ok: Boolean,
        val pesan: String,
        val permanen: Boolean = false,
        val terputus: Boolean = false,
    )

    /**
     * Ganti SSID index 0 di semua band.
     * Salin konfig SSID0 lama, ganti nama (dan encryption/key kalau [kunci] diisi);
     * slot SSID lain dikirim sebagai null.
     */
    suspend fun ubahSsid1(nama: String, kunci: String, encryption: Int): HasilUbah {
        val js = baca("wlan_config").json ?: return HasilUbah(false, "Tidak bisa membaca konfigurasi WiFi")
        val bands = bandSemua(js)
        if (bands.isEmpty()) return HasilUbah(false, "Konfigurasi WiFi tidak ditemukan di perangkat")
        val wlanBaru = JSONObject()
        var adaSsid0 = false
        for ((b, band) in bands) {
            val arr = band.optJSONArray("SSID") ?: continue
            val lama = arr.optJSONObject(0) ?: continue
            // Round-tripping through a string makes a deep copy. All other SSID fields are
            // therefore sent back unchanged.
            val baru = JSONObject(lama.toString())
                .put("ssid", nama.trim())
            // With a blank kunci, both the encryption argument and the stored key are left as they
            // were.
            if (kunci.isNotBlank()) {
                baru.put("encryption", encryption)
                baru.put("wpa_pre_shared_key", kunci)
            }
            val arrBaru = JSONArray()
            // The new array keeps the original length, with slot 0 holding the new object and
            // every other slot JSON null. For example, 4 slots give [baru, null, null, null].
            for (k in 0 until arr.length()) arrBaru.put(if (k == 0) baru else JSONObject.NULL)
            wlanBaru.put(b, JSONObject().put("SSID", arrBaru))
            adaSsid0 = true
        }
        /**
         * This happens when no band has an object at SSID[0].
         */
        if (!adaSsid0) return HasilUbah(false, "SSID 1 tidak ditemukan")
        val r = tulis("wlan_config", JSONObject().put("wlan", wlanBaru))
        if (!r.ok) return HasilUbah(false, r.pesan)
        /**
         * Only the Boolean is used. A failed permanent save does not fail the change itself.
         */
        val permanen = simpanPermanen().first
        // Verifikasi gagal dibaca = HP terputus karena SSID berganti; anggap perubahan diterima.
        val verif: Ssid? = runCatching { ssid(0) }.getOrNull()
        if (verif == null) {
            return HasilUbah(true, "WiFi sudah diubah. HP ini terputus karena nama/password berganti.", permanen, terputus = true)
        }
        /**
         * The name is compared after trimming, matching what was written.
         */
        if (verif.nama != nama.trim()) {
            return HasilUbah(false, "ONT menjawab OK tetapi nama WiFi belum berubah", permanen, false)
        }
        if (kunci.isNotBlank() && verif.kunci != kunci) {
            return HasilUbah(false, "Nama WiFi tersimpan, tetapi password belum berubah", permanen, false)
        }
        return HasilUbah(true, "WiFi berhasil diubah", permanen, false)
    }

    /**
     * Simpan konfigurasi ONT secara permanen.
     *
     * Urutan: cache modul sukses → modul dari `module_support` yang cocok pola
     * save (maks. 4) → daftar kandidat umum → jalur /goform & /cgi-bin, dengan
     * batas waktu 5 dtk (modul) dan 8 dtk (jalur).
     */
    suspend fun simpanPermanen(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // The flag is per instance. Once it is set, this instance returns at once without
        // contacting the ONT.
        if (simpanTidakAda) return@withContext false to "perangkat tidak menyediakan simpan permanen"
        // The cached module is tried first with no time limit. If it fails, the cache is cleared
        // and the full search runs.
        modulSimpan?.let { m ->
            val r = sekali("/post.json", JSONObject().put("module", m).toString())
            if (r.ok) return@withContext true to m
            modulSimpan = null
        }
        // A linked set keeps insertion order and drops fallback names the ONT already reported.
        val kandidat = linkedSetOf<String>()
        // ONT melaporkan daftar modulnya sendiri
        modulDidukung()?.filter { SIMPAN_RE.matches(it) }
            ?.take(4)?.let(kandidat::addAll)
        kandidat += KANDIDAT_SIMPAN
        val mulai = System.currentTimeMillis()
        for (m in kandidat) {
            // The elapsed time is checked only before each attempt, so one slow request can
            // overshoot 5 s. The path loop below uses the same start time, so its 8 s limit counts
            // from the start of the module search.
            if (System.currentTimeMillis() - mulai > 5_000) break
            val r = sekali("/post.json", JSONObject().put("module", m).toString())
            if (r.ok) { modulSimpan = m; return@withContext true to m }
        }
        for (jalur in JALUR_SIMPAN) {
            if (System.currentTimeMillis() - mulai > 8_000) break
            // Paths are posted an empty JSON object. Success still requires a JSON reply with code
            // 0.
            val r = sekali(jalur, "{}")
            if (r.ok) return@withContext true to jalur
        }
        // Semua gagal: tandai supaya panggilan berikutnya tidak mencoba ulang.
        simpanTidakAda = true
        false to "perangkat tidak menyediakan simpan permanen"
    }

    /**
     * Per-instance cache of the module that last saved successfully. It is set only inside the
     * module loop, never for a path.
     */
    @Volatile private var modulSimpan: String? = null
    @Volatile private var simpanTidakAda = false

    /**
     * Walks the reply recursively. Every non-blank string in an array is taken as a name, and keys
     * with scalar values are taken when they match NAMA_MODUL. For example,
     * {"code":0,"list":["a"]} yields "code" and "a". Returns null when nothing is found, so
     * callers fall back to the fixed list.
     */
    private suspend fun modulDidukung(): List<String>? {
        val r = baca("module_support")
        if (!r.ok) return null
        val js = r.json ?: return null
        val hasil = linkedSetOf<String>()
        fun jelajah(o: JSONObject) {
            for (k in o.keys()) {
                val v = o.opt(k)
                when (v) {
                    is JSONArray -> for (i in 0 until v.length()) v.optString(i).trim().takeIf { it.isNotEmpty() }?.let(hasil::add)
                    is JSONObject -> jelajah(v)
                    else -> if (NAMA_MODUL.matches(k)) hasil.add(k)
                }
            }
        }
        jelajah(js)
        return hasil.toList().ifEmpty { null }
    }

    // ── Perangkat terhubung ───────────────────────────────────────────────────
    data class PerangkatPelanggan(
        val nama: String = "",
        val ip: String = "",
        val mac: String = "",
        val jalur: String = "",           // "WiFi 2.4G" / "WiFi 5G" / "LAN"
        val kecepatan: String = "",
    )

    /** Perangkat terhubung: WiFi per band + port LAN, paged (50 per halaman, maks. 10 halaman). */
    suspend fun perangkatTerhubung(): List<PerangkatPelanggan>? {
        val hasil = mutableListOf<PerangkatPelanggan>()
        // WiFi — sekali ambil, berbentuk array per band
        val wifi = baca("terminal_conn_inform_wifi")
        /**
         * A failed WiFi read is skipped, and LAN devices are still collected.
         */
        if (wifi.ok) {
            val js = wifi.json
            for (band in listOf("2_4G", "5G")) {
                val arr = js?.optJSONArray(band) ?: continue
                for (i in 0 until arr.length()) {
                    val t = arr.optJSONObject(i) ?: continue
                    hasil.add(PerangkatPelanggan(
                        t.optString("wifi_terminal_name"), t.optString("wifi_terminal_ip"),
                        t.optString("wifi_terminal_mac"), if (band == "5G") "WiFi 5G" else "WiFi 2.4G",
                        t.optString("wifi_terminal_speed"),
                    ))
                }
            }
        }
        // LAN — paged
        var page = 1; var tampil = 0
        /**
         * The paging parameters are appended to the module name and end up in the get.json query
         * string.
         */
        var lan = baca("terminal_conn_inform&page=$page&num=50")
        while (lan.ok) {
            val js = lan.json ?: break
            val total = js.optInt("total", 0)
            val arr = js.optJSONArray("lan") ?: break
            if (arr.length() == 0) break
            for (i in 0 until arr.length()) {
                val t = arr.optJSONObject(i) ?: continue
                hasil.add(PerangkatPelanggan(
                    t.optString("lan_terminal_name"), t.optString("lan_terminal_ip"),
                    t.optString("lan_terminal_mac"), "LAN", t.optString("lan_terminal_speed"),
                ))
            }
            tampil += arr.length(); page++
            if (page > 10 || tampil >= total) break
            lan = baca("terminal_conn_inform&page=$page&num=50")
        }
        /**
         * null only when the WiFi read failed and no LAN device was found. A LAN failure alone
         * still returns the WiFi list.
         */
        return if (hasil.isEmpty() && !wifi.ok) null else hasil
    }

    /** Ringkas jumlah: (wlan_num, lan_num). */
    suspend fun jumlahPerangkat(): Pair<Int, Int>? {
        // Missing counts read as 0.
        val r = baca("dev_connect"); if (!r.ok) return null
        val js = r.json ?: return null
        return js.optInt("wlan_num", 0) to js.optInt("lan_num", 0)
    }

    // ── MAC filter (blokir perangkat) ─────────────────────────────────────────
    data class MacTerblokir(val indeks: Int, val mac: String)

    /**
     * Returns (macmode, entries), with macmode defaulting to 1. indeks is the entry's position in
     * the ONT array, which counts blank slots, and hapusMac expects this position.
     */
    suspend fun macFilter(): Pair<Int, List<MacTerblokir>>? {
        val r = baca("macfileter_config"); if (!r.ok) return null
        val js = r.json ?: return 1 to emptyList()
        val arr = js.optJSONArray("macFilter") ?: return js.optInt("macmode", 1) to emptyList()
        val list = mutableListOf<MacTerblokir>()
        for (i in 0 until arr.length()) {
            val m = arr.optString(i); if (m.isNotBlank()) list.add(MacTerblokir(i, m))
        }
        return js.optInt("macmode", 1) to list
    }

    suspend fun setMacMode(mode: Int): Res = tulis("macfileter_config", JSONObject().put("macmode", mode))

    suspend fun tambahMac(mac: String): Res {
        // Separators are stripped and letters lowercased before the length check. For example,
        // "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff".
        val m = mac.replace(":", "").replace("-", "").replace(".", "").lowercase()
        if (m.length != 12) return Res(false, "MAC harus 12 digit hex")
        return tulis("macfileter_config", JSONObject().put("modify_type", 0).put("mac", m))
    }

    /**
     * modify_type 1 deletes, and modify_type 0 in tambahMac adds. Exactly one index is sent per
     * call.
     */
    suspend fun hapusMac(index: Int): Res =
        tulis("macfileter_config", JSONObject().put("modify_type", 1).put("del_arr", JSONArray().put(index)))

    companion object {
        // Satu mutex untuk semua instance: penulisan konfigurasi ke ONT berjalan berurutan.
        private val kunci = Mutex()
        // Applied only to keys with scalar values in modulDidukung. Array entries are not checked
        // against it.
        private val NAMA_MODUL = Regex("^[A-Za-z0-9_]{3,40}$")
        // Nama modul yang mengandung "save", kecuali yang berbau reset/restore/reboot dll.
        private val SIMPAN_RE = Regex("""^(?!.*(reset|restore|default|factory|reboot|clear|erase|backup|upgrade)).*save.*$""", RegexOption.IGNORE_CASE)
        // Tried in this order after any matching modules the ONT reports.
        private val KANDIDAT_SIMPAN = listOf(
            "sys_config_save", "save_config", "config_save", "saveconfig", "sys_save",
            "cfg_save", "save_cfg", "config_commit", "save",
        )
        // Tried only after the module candidates, within the 8 s limit.
        private val JALUR_SIMPAN = listOf("/goform/saveConfig", "/cgi-bin/saveconfig")

        /** Cek login ke ONT dengan kredensial yang diberikan. */
        suspend fun cek(ip: String, user: String, pass: String): Res =
            OnuPelangganClient(ip, user, pass).masuk()
    }
}
