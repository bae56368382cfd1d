/*
 * Builds an ordered list of router addresses to try. The active network's IPv4 default gateway
 * comes first, then an address supplied by the caller, then fixed common LAN addresses, with
 * duplicates dropped.
 */
package com.welnonex.mobile.pelanggan

import android.content.Context
import android.net.ConnectivityManager

object Jaringan {
    /**
     * Gateway (default route) IPv4 dari tabel rute jaringan aktif,
     * lewat LinkProperties.getRoutes().
     */
    fun gateway(context: Context): String? = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val net = cm?.activeNetwork
        val link = net?.let { cm.getLinkProperties(it) }
        link?.routes
            ?.firstOrNull { it.isDefaultRoute && it.gateway != null }
            ?.gateway?.hostAddress
            ?.substringBefore('%') // buang zona IPv6 bila ada
            ?.takeIf { it.isNotBlank() && it != "0.0.0.0" && !it.contains(':') }
    } catch (_: Exception) {
        // Any exception from the system lookup is reported the same way as having no gateway.
        null
    }

    /**
     * Kandidat alamat, tanpa duplikat:
     * 1. Gateway sistem.
     * 2. IP dari kode (bila tidak kosong).
     * 3. Alamat umum 192.168.x.1.
     */
    fun kandidat(context: Context, ipKode: String): List<String> {
        val list = mutableListOf<String>()
        gateway(context)?.let { list.add(it) }
        if (ipKode.isNotBlank()) list.add(ipKode)
        list.add("192.168.101.1")
        list.add("192.168.1.1")
        list.add("192.168.0.1")
        list.add("192.168.100.1")
        return list.distinct()
    }
}
