/*
 * An immutable record pairing a session's code, IP and PPP user with its client, a
 * nullable identity and an SSID.
 */
package com.welnonex.mobile.pelanggan

internal data class Sesi(
    val kode: String,
    val ip: String,
    val pppUser: String,
    val klien: OnuPelangganClient,
    val identitas: OnuPelangganClient.Identitas?,
    val ssid: OnuPelangganClient.Ssid
)
