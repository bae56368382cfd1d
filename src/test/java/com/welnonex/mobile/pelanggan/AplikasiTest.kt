package com.welnonex.mobile.pelanggan

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1–7 through MainActivity, against the ONT stand-in at 192.168.1.1. */
@RunWith(RobolectricTestRunner::class)
class AplikasiTest {
    @get:Rule val layar = createEmptyComposeRule()
    private lateinit var ont: OntTiruan
    /**
     * Built from the address and the PPPoE user that the server reports, so coba accepts it there.
     */
    private val kode = KodeOnt.buat("192.168.1.1", "pelanggan01@isp")!!
    /**
     * A getter, so each use builds a new Simpanan and reads what the app has stored by then.
     */
    private val simpanan get() = Simpanan(ApplicationProvider.getApplicationContext())

    @Before fun mulai() { ont = OntTiruan("192.168.1.1").mulai() }
    @After fun henti() = ont.berhenti()

    /**
     * Fails the test if no node contains the text within 15 seconds; the match is by substring.
     */
    private fun tunggu(teks: String) = layar.waitUntil(15_000) {
        layar.onAllNodesWithText(teks, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun hubungkan(k: String) {
        layar.onNodeWithText("Kode akses").performTextInput(k)
        layar.onNodeWithText("HUBUNGKAN").performClick()
    }

    private fun masuk() {
        ActivityScenario.launch(MainActivity::class.java)
        hubungkan(kode)
        tunggu("WIFI ANDA (SSID 1)")
    }

    @Test fun kodeBenarMembukaLayarUtama() {
        masuk()
        layar.onNodeWithText("RumahKita").assertExists()
        assertEquals(kode, simpanan.kode)
        assertEquals("192.168.1.1", simpanan.alamat)
    }

    @Test fun kodeTersimpanTerhubungSendiri() {
        simpanan.kode = kode
        ActivityScenario.launch(MainActivity::class.java)
        tunggu("WIFI ANDA (SSID 1)")
    }

    @Test fun kodeSalahMenampilkanPesan() {
        ActivityScenario.launch(MainActivity::class.java)
        // Ten characters, so KodeOnt.baca refuses it and no address is tried.
        hubungkan("ABCDE-FGHJK")
        tunggu("Kode akses tidak valid")
        // The right address but another user, so coba marks bukanOntIni and the wrong-ONT message
        // is expected.
        layar.onNodeWithText("Kode akses").performTextReplacement(KodeOnt.buat("192.168.1.1", "tetangga@isp")!!)
        layar.onNodeWithText("HUBUNGKAN").performClick()
        tunggu("bukan untuk ONT di jaringan ini")
        layar.onNodeWithText("Kode akses").performTextReplacement(KodeOnt.buat("10.9.9.9", "pelanggan01@isp")!!)
        ont.berhenti()
        ont = OntTiruan("10.9.9.8").mulai()
        layar.onNodeWithText("HUBUNGKAN").performClick()
        tunggu("ONT tidak dapat dihubungi")
        // None of the three failed attempts stored a code.
        assertEquals("", simpanan.kode)
    }

    @Test fun lupakanKembaliKeKode() {
        masuk()
        layar.onNodeWithText("Lupakan kode akses").performScrollTo().performClick()
        tunggu("KODE AKSES ONT")
        assertEquals("", simpanan.kode)
    }

    private fun ubahWifi() {
        layar.onNodeWithText("Nama WiFi (SSID)").performTextReplacement("RumahBaru")
        layar.onNodeWithText("Kunci WiFi (password)").performTextReplacement("kuncibaru99")
        layar.onNodeWithText("SIMPAN KE ONT").performClick()
    }

    @Test fun ubahWifiTersimpanDiOnt() {
        masuk()
        // The first write is answered as busy, yet the test still expects success and one
        // permanent save.
        ont.sibuk = 1
        ubahWifi()
        tunggu("WiFi berhasil diubah")
        for (band in listOf("2_4G", "5G")) {
            val s = ont.status.getJSONObject("wlan").getJSONObject(band).getJSONArray("SSID").getJSONObject(0)
            assertEquals("RumahBaru", s.getString("ssid"))
            assertEquals("kuncibaru99", s.getString("wpa_pre_shared_key"))
        }
        assertEquals(1, ont.jumlahSimpan)
        assertFalse(simpanan.perluSimpan)
        layar.onNodeWithText("TIDAK ADA PERUBAHAN").assertExists()
    }

    @Test fun tanpaSimpanPermanenDicobaLagiSaatTerhubung() {
        // Set before masuk, so the client's first module check already finds no save module.
        ont.adaSimpanPermanen = false
        masuk()
        ubahWifi()
        tunggu("belum tersimpan permanen")
        assertTrue(simpanan.perluSimpan)
        assertEquals("RumahBaru", simpanan.ssidDiinginkan)
        ont.adaSimpanPermanen = true
        // The second launch reconnects with the stored code; the test waits until hubungkan clears
        // perluSimpan after a successful simpanPermanen.
        ActivityScenario.launch(MainActivity::class.java)
        layar.waitUntil(15_000) { !simpanan.perluSimpan }
        assertEquals(1, ont.jumlahSimpan)
    }

    @Test fun daftarPerangkatTerhubung() {
        masuk()
        tunggu("3 perangkat terhubung (2 WiFi, 1 kabel)")
        layar.onNodeWithText("Laptop-Budi").assertExists()
        layar.onNodeWithText("02:AA:BB:CC:DD:EE").assertExists()
    }

    @Test fun blokirPerangkat() {
        masuk()
        tunggu("HP-Ani")
        layar.onAllNodesWithText("Blokir")[0].performScrollTo().performClick()
        layar.onNodeWithText("Blokir dari WiFi").performClick()
        tunggu("HP-Ani diblokir.")
        tunggu("Diblokir")
        assertEquals(1, ont.status.getInt("macmode"))
        // The blocked MAC is expected lowercased and without colons, at index 2 of the filter
        // list.
        assertEquals("a45e60112233", ont.status.getJSONArray("macFilter").getString(2))
    }

    @Test fun bukaBlokirMenurutIndeks() {
        masuk()
        tunggu("Buka blokir")
        layar.onNodeWithText("Buka blokir").performScrollTo().performClick()
        tunggu("Blokir 02:AA:BB:CC:DD:EE dibuka.")
        // Unblocking blanks the entry at index 1 instead of shrinking the list, so indexes of the
        // later entries do not shift.
        assertEquals("", ont.status.getJSONArray("macFilter").getString(1))
        layar.waitUntil(15_000) { layar.onAllNodesWithText("Buka blokir").fetchSemanticsNodes().isEmpty() }
    }
}
