/*
 * Checks KodeOnt alone, with no server: the code format and round trip, the rules of cocok,
 * tolerant reading, refusal of bad input, and how rapikan groups characters.
 */
package com.welnonex.mobile.pelanggan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 8: making and checking access codes. */
class KodeOntTest {
    private val kode = KodeOnt.buat("192.168.1.1", "pelanggan01@isp")!!

    @Test fun buatBacaCocok() {
        assertTrue(Regex("[0-9A-Z]{5}-[0-9A-Z]{5}-[0-9A-Z]{5}").matches(kode))
        assertEquals(KodeOnt.Isi("192.168.1.1", KodeOnt.hashDari("192.168.1.1", "pelanggan01@isp")), KodeOnt.baca(kode))
        // The user is matched ignoring case and the spaces around it, but the address must be
        // exact.
        assertTrue(KodeOnt.cocok(kode, "192.168.1.1", " PELANGGAN01@isp "))
        assertFalse(KodeOnt.cocok(kode, "192.168.1.1", "tetangga@isp"))
        assertFalse(KodeOnt.cocok(kode, "192.168.0.1", "pelanggan01@isp"))
    }

    @Test fun bacaMenerimaHurufMiripDanMenolakKodeRusak() {
        // Lowercase letters, "o" and "l" are read as the same code as "0" and "1".
        val mirip = kode.lowercase().replace('0', 'o').replace('1', 'l')
        assertEquals(KodeOnt.baca(kode), KodeOnt.baca(mirip))
        val ganti = if (kode[0] == '0') '1' else '0'
        // Changing one character or dropping the last one makes baca return null.
        assertNull(KodeOnt.baca(ganti + kode.substring(1)))
        assertNull(KodeOnt.baca(kode.dropLast(1)))
        // An address with three parts or a blank user gives no code.
        assertNull(KodeOnt.buat("192.168.1", "pelanggan01@isp"))
        assertNull(KodeOnt.buat("192.168.1.1", "  "))
    }

    @Test fun rapikanMengelompokkanLima() {
        assertEquals("ABCDE-011V", KodeOnt.rapikan("abcde oil u"))
        assertEquals(kode, KodeOnt.rapikan(kode.replace("-", "") + "XYZ"))
    }
}
