/*
 * Persists the customer's code, address, desired Wi-Fi name and key, and a pending-save flag
 * across launches, and each setter writes straight through.
 */
package com.welnonex.mobile.pelanggan

import android.content.Context

/** Penyimpanan sederhana berbasis SharedPreferences "pelanggan". */
class Simpanan(context: Context) {
    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private val p = context.getSharedPreferences("pelanggan", Context.MODE_PRIVATE)

    /**
     * A getter returns the empty default when its key is unset, and a setter uses apply(), so the
     * disk write finishes after the setter returns.
     */
    var kode: String
        get() = p.getString("kode", "") ?: ""
        set(v) {
            p.edit().putString("kode", v).apply()
        }
    var alamat: String
        get() = p.getString("alamat", "") ?: ""
        set(v) {
            p.edit().putString("alamat", v).apply()
        }
    /** SSID yang diinginkan pelanggan. */
    var ssidDiinginkan: String
        get() = p.getString("ssid_diinginkan", "") ?: ""
        set(v) {
            p.edit().putString("ssid_diinginkan", v).apply()
        }
    var kunciDiinginkan: String
        get() = p.getString("kunci_diinginkan", "") ?: ""
        set(v) {
            p.edit().putString("kunci_diinginkan", v).apply()
        }
    var perluSimpan: Boolean
        get() = p.getBoolean("perlu_simpan", false)
        set(v) {
            p.edit().putBoolean("perlu_simpan", v).apply()
        }

    /**
     * Removes the code, address and flag in one edit, and keeps ssid_diinginkan and
     * kunci_diinginkan.
     */
    fun lupakan() {
        p.edit().remove("kode").remove("alamat").remove("perlu_simpan").apply()
    }
}
