/*
 * Stand-in for the ONT (the fibre modem the app talks to), for the tests and the launcher; it is
 * not the device's firmware. An HTTP server on this machine that the JVM reaches as its HTTP proxy
 * (mulai sets http.proxyHost/http.proxyPort), so every address the app names arrives here: it
 * plays one ONT at the address it was given, read from the Host header, and answers any other host
 * with HTTP 502. Its state is seeded from stubs/ont.json and writes change what later reads return.
 * It logs in against md5 of its password and hands out a token that later requests must carry.
 */
package com.welnonex.mobile.pelanggan

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class OntTiruan(val ip: String, @Volatile var adaSimpanPermanen: Boolean = true, data: File = File("stubs/ont.json")) {
    val status = JSONObject(data.readText())
    val lan: JSONArray get() = status.getJSONArray("lan")
    /** Berapa kali konfigurasi disimpan permanen. */
    @Volatile var jumlahSimpan = 0
        private set
    /** Berapa tulis berikutnya dibalas sibuk (10106). */
    @Volatile var sibuk = 0
    @Volatile private var token = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { layani(it) }
    }

    /** Jalankan, lalu arahkan HTTP JVM ini ke sini sebagai proxy. */
    fun mulai(): OntTiruan {
        server.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        System.setProperty("http.nonProxyHosts", "")
        return this
    }

    fun berhenti() = server.stop(0)

    private fun layani(ex: HttpExchange) = synchronized(this) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        when {
            host != ip -> kirim(ex, 502, "Host $host tidak terjangkau")
            ex.requestURI.path == "/get.json" -> kirim(ex, 200, baca(ex).toString())
            ex.requestURI.path == "/post.json" ->
                kirim(ex, 200, tulis(ex, JSONObject(ex.requestBody.bufferedReader().readText())).toString())
            else -> kirim(ex, 404, "Tidak ditemukan")
        }
    }

    private fun kirim(ex: HttpExchange, kode: Int, isi: String) {
        val b = isi.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(kode, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    private fun ok() = JSONObject().put("code", 0).put("description", "success")
    private fun gagal(kode: Int, pesan: String) = JSONObject().put("code", kode).put("description", pesan)
    private fun sah(ex: HttpExchange) = token.isNotEmpty() && ex.requestHeaders.getFirst("Authorization") == token
    private fun wifi(band: String) = status.getJSONObject("wifi").getJSONArray(band)

    private fun baca(ex: HttpExchange): JSONObject {
        val q = ex.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        if (!sah(ex)) return gagal(10102, "Sesi tidak berlaku")
        return when (q["module"]) {
            "dev_info" -> JSONObject(status.getJSONObject("dev_info").toString()).put("code", 0)
            "wlan_config" -> ok().put("wlan", status.getJSONObject("wlan"))
            "wan_confignew" -> ok().put("wan", status.getJSONArray("wan"))
            "terminal_conn_inform_wifi" -> ok().put("2_4G", wifi("2_4G")).put("5G", wifi("5G"))
            "terminal_conn_inform" -> {
                val num = q["num"]?.toIntOrNull() ?: 10
                val dari = ((q["page"]?.toIntOrNull() ?: 1) - 1) * num
                val halaman = JSONArray()
                for (i in dari until minOf(dari + num, lan.length())) halaman.put(lan.get(i))
                ok().put("total", lan.length()).put("lan", halaman)
            }
            "dev_connect" -> ok().put("wlan_num", wifi("2_4G").length() + wifi("5G").length()).put("lan_num", lan.length())
            "macfileter_config" -> ok().put("macmode", status.getInt("macmode")).put("macFilter", status.getJSONArray("macFilter"))
            "module_support" -> {
                val modul = mutableListOf("login", "dev_info", "wlan_config", "wan_confignew", "terminal_conn_inform",
                    "terminal_conn_inform_wifi", "dev_connect", "macfileter_config")
                if (adaSimpanPermanen) modul += status.getString("modul_simpan")
                ok().put("module", JSONArray(modul))
            }
            else -> gagal(10103, "Modul tidak dikenal")
        }
    }

    private fun tulis(ex: HttpExchange, isi: JSONObject): JSONObject {
        val modul = isi.optString("module")
        if (modul == "login") {
            if (isi.optString("username") != status.getString("user") ||
                isi.optString("encryPassword") != md5(status.getString("password"))
            ) return gagal(10101, "Username atau password salah")
            token = UUID.randomUUID().toString()
            return ok().put("token", token)
        }
        if (!sah(ex)) return gagal(10102, "Sesi tidak berlaku")
        if (sibuk > 0) { sibuk--; return gagal(10106, "ONT sedang sibuk") }
        when {
            modul == "wlan_config" -> {
                val wlan = isi.getJSONObject("wlan")
                for (band in wlan.keys()) {
                    val baru = wlan.getJSONObject(band).getJSONArray("SSID")
                    val lama = status.getJSONObject("wlan").getJSONObject(band).getJSONArray("SSID")
                    for (i in 0 until baru.length()) {
                        val s = baru.optJSONObject(i) ?: continue
                        for (k in s.keys()) lama.getJSONObject(i).put(k, s.get(k))
                    }
                }
            }
            modul == "macfileter_config" -> {
                val daftar = status.getJSONArray("macFilter")
                if (isi.has("macmode")) status.put("macmode", isi.getInt("macmode"))
                when (isi.optInt("modify_type", -1)) {
                    0 -> daftar.put(isi.getString("mac"))
                    1 -> {
                        val hapus = isi.getJSONArray("del_arr")
                        for (i in 0 until hapus.length()) daftar.put(hapus.getInt(i), "")
                    }
                }
            }
            modul == status.getString("modul_simpan") && adaSimpanPermanen -> jumlahSimpan++
            else -> return gagal(10103, "Modul tidak dikenal")
        }
        return ok()
    }

    private fun md5(s: String) =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
