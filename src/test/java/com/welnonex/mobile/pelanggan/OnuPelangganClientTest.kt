package com.welnonex.mobile.pelanggan

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Job 9 and the client rules that the jobs rest on, against the ONT stand-in. */
class OnuPelangganClientTest {
    private lateinit var ont: OntTiruan

    @Before fun mulai() { ont = OntTiruan("192.168.1.1").mulai() }
    @After fun henti() = ont.berhenti()

    @Test fun cekDanJumlahPerangkat() = runBlocking {
        assertTrue(OnuPelangganClient.cek("192.168.1.1", "admin", "admin").ok)
        assertEquals("Username atau password salah", OnuPelangganClient.cek("192.168.1.1", "admin", "salah").pesan)
        assertFalse(OnuPelangganClient.cek("192.168.0.1", "admin", "admin").ok)
        // The pair is (WiFi, wired): 2 and 1 in the seeded data.
        assertEquals(2 to 1, OnuPelangganClient("192.168.1.1").jumlahPerangkat())
    }

    @Test fun sesiHabisLoginUlang() = runBlocking {
        val klien = OnuPelangganClient("192.168.1.1")
        assertEquals("pelanggan01@isp", klien.usernamePppoe())
        // Login lain mengganti token, jadi token klien pertama ditolak (10102).
        OnuPelangganClient("192.168.1.1").masuk()
        assertEquals("ONT-UJI", klien.identitas()?.model)
    }

    @Test fun perangkatLanLebihDariSatuHalaman() = runBlocking {
        // Adds 60 wired entries to the one seeded, 61 in all, well past the server's default page
        // of 10.
        for (i in 1..60) ont.lan.put(JSONObject().put("lan_terminal_name", "PC-$i").put("lan_terminal_mac", "00:00:00:00:00:%02x".format(i)))
        val daftar = OnuPelangganClient("192.168.1.1").perangkatTerhubung()!!
        assertEquals(63, daftar.size)
        assertEquals(61, daftar.count { it.jalur == "LAN" })
    }

    @Test fun simpanPermanenLewatModulAtauTidakAda() = runBlocking {
        // The second value names the module used for the save.
        assertEquals(true to "cfg_save", OnuPelangganClient("192.168.1.1").simpanPermanen())
        ont.adaSimpanPermanen = false
        val klien = OnuPelangganClient("192.168.1.1")
        assertFalse(klien.simpanPermanen().first)
        ont.adaSimpanPermanen = true
        // Sekali tidak ada, klien yang sama tidak mencoba lagi.
        assertFalse(klien.simpanPermanen().first)
        // Only the first client's save counted; the second client never sent one.
        assertEquals(1, ont.jumlahSimpan)
    }
}
