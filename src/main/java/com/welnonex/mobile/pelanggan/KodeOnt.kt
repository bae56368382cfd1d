/*
 * Packs an ONT's IPv4 address and a 4-byte tag derived from the PPPoE user into a 15-character
 * code, and checks such codes. buat lays out 9 bytes (IP, hash bytes from hashDari, then a CRC-8
 * of the first 8), and encode spreads them over 75 bits, with 3 leading zero bits. baca reverses
 * this and rejects bad padding or a bad CRC. cocok joins baca with a fresh hashDari against the
 * device's IP and user.
 */
package com.welnonex.mobile.pelanggan

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Kode akses ONT 15 karakter.
 *
 *   <IP biner, 4 byte><hash 4 byte><CRC8 1 byte>
 *   hash = 4 byte pertama SHA-256("$salt|" + $user + "|" + $ip) (heksadesimal)
 *   CRC-8 poli 0x07, init 0x5a
 *   3 bit nol + 72 bit → 15 grup × 5 bit → Crockford Base32 → XXXXX-XXXXX-XXXXX
 *
 * Kode HANYA cocok bila IP ONT & PPPoE persis; akun lain menghasilkan tag berbeda.
 */
object KodeOnt {
    private const val SALT = "HOTSPOTKU-ONT-2026"
    private const val PANJANG = 15
    /**
     * 75 = 15 groups × 5 bits, which is 3 more than the 72 data bits; those 3 become leading zero
     * padding.
     */
    private const val BIT = 75
    private const val BIT_ISI = 72
    /**
     * The alphabet lacks I, L, O and U; baca and rapikan map those letters to 1, 1, 0 and V.
     */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    // ── IP ────────────────────────────────────────────────────────
    fun ipKeByte(ip: String): ByteArray? {
        val potong = ip.trim().split(".")
        if (potong.size != 4) return null
        // A non-numeric octet makes the whole function return null through the non-local return.
        val oktet = potong.map { it.toIntOrNull() ?: return null }
        if (oktet.any { it !in 0..255 }) return null
        return ByteArray(4) { oktet[it].toByte() }
    }

    // ── Hash: 4 byte pertama SHA-256(salt|user|ip) heksadesimal ───
    @Throws(NoSuchAlgorithmException::class)
    fun hashDari(ip: String, pppUser: String): String {
        // The user is trimmed and lowercased, so 'User1' and 'user1' produce the same hash.
        val user = pppUser.trim().lowercase()
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$SALT|$user|${ip.trim()}".toByteArray(Charsets.UTF_8))
        return digest.take(4).joinToString("") { "%02x".format(it) }
    }

    // ── CRC-8 (poli 0x07, init 0x5a) ──────────────────────────────
    private fun crc8(data: ByteArray): Int {
        var reg = 0x5a
        for (b in data) {
            reg = reg xor (b.toInt() and 0xFF)
            repeat(8) {
                // MSB-first CRC: shift left, and XOR 0x07 when the top bit was set; the next step
                // masks the result back to 8 bits.
                reg = if (reg and 0x80 != 0) (reg shl 1) xor 0x07 else reg shl 1
                reg = reg and 0xFF
            }
        }
        return reg
    }

    /**
     * Reads bit b counting from the most significant bit of byte b/8; for example, b=9 is the 0x40
     * bit of byte 1.
     */
    private fun bitAt(isi: ByteArray, b: Int): Int =
        (isi[b / 8].toInt() and 0xFF ushr (7 - b % 8)) and 1

    private fun setBit(isi: ByteArray, b: Int) {
        isi[b / 8] = (isi[b / 8].toInt() or (1 shl (7 - b % 8))).toByte()
    }

    private fun encode(isi: ByteArray): String {
        val sb = StringBuilder(PANJANG)
        for (grup in 0 until PANJANG) {
            var nilai = 0
            for (i in 0 until 5) {
                nilai = nilai shl 1
                // The offset is 3, so group 0 covers bits -3..1: its first three bits stay zero
                // and data bits 0 and 1 fill its low bits.
                val b = grup * 5 + i - (BIT - BIT_ISI)
                if (b >= 0 && bitAt(isi, b) == 1) nilai = nilai or 1
            }
            sb.append(ALPHABET[nilai])
        }
        val s = sb.toString()
        return s.substring(0, 5) + "-" + s.substring(5, 10) + "-" + s.substring(10)
    }

    /** Buat kode dari IP + PPPoE user. */
    @Throws(NoSuchAlgorithmException::class)
    fun buat(ip: String, pppUser: String): String? {
        val ipByte = ipKeByte(ip) ?: return null
        val user = pppUser.trim()
        if (user.isEmpty()) return null
        val hash = hashDari(ip, user)

        val isi = ByteArray(9)
        ipByte.copyInto(isi, 0)
        for (i in 0 until 4) {
            // Turns each pair of hex characters back into a raw byte; for example, "a3" becomes
            // 0xA3.
            isi[4 + i] = hash.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        // The CRC covers only the IP and hash bytes; baca recomputes it the same way.
        isi[8] = crc8(isi.copyOf(8)).toByte()
        return encode(isi)
    }

    // ── Decode kode → Isi(ip, hash) bila CRC lolos ────────────────
    data class Isi(val ip: String, val hash: String)

    fun baca(kode: String): Isi? {
        val bersih = StringBuilder()
        /**
         * Input is uppercased and anything outside the alphabet, such as dashes or spaces, is
         * dropped, so grouping does not matter.
         */
        for (ch in kode.uppercase()) {
            val c = when (ch) {
                'O' -> '0'
                'I', 'L' -> '1'
                'U' -> 'V'
                else -> ch
            }
            if (c in ALPHABET) bersih.append(c)
        }
        if (bersih.length != PANJANG) return null

        val bits = BooleanArray(BIT)
        for ((grup, c) in bersih.withIndex()) {
            val nilai = ALPHABET.indexOf(c)
            if (nilai < 0) return null
            for (i in 0 until 5) bits[grup * 5 + i] = (nilai ushr (4 - i)) and 1 == 1
        }
        // 3 bit pertama wajib nol (bit pengisi)
        if (bits[0] || bits[1] || bits[2]) return null

        val raw = ByteArray(9)
        /**
         * Skips the 3 padding bits and writes the remaining 72 into 9 bytes MSB first, mirroring
         * encode.
         */
        for (b in 0 until BIT_ISI) if (bits[b + (BIT - BIT_ISI)]) setBit(raw, b)
        if (crc8(raw.copyOf(8)) != (raw[8].toInt() and 0xFF)) return null

        val ip = ipKeByte((0 until 4).joinToString(".") { (raw[it].toInt() and 0xFF).toString() })
            ?: return null
        val hash = (0 until 4).joinToString("") { "%02x".format(raw[4 + it].toInt() and 0xFF) }
        return Isi(ip = (0 until 4).joinToString(".") { i -> (ip[i].toInt() and 0xFF).toString() }, hash = hash)
    }

    /** Kosmetik: huruf jadi kapital + tanda hubung. */
    fun rapikan(kode: String): String {
        val s = StringBuilder(PANJANG)
        for (ch in kode.uppercase()) {
            val c = when (ch) { 'O' -> '0'; 'I', 'L' -> '1'; 'U' -> 'V'; else -> ch }
            if (c in ALPHABET) s.append(c)
            if (s.length >= PANJANG) break
        }
        val x = s.toString()
        return when {
            // Partial input gets dashes only after complete groups of 5; for example, 7 characters
            // become XXXXX-XX.
            x.length <= 5 -> x
            x.length <= 10 -> x.substring(0, 5) + "-" + x.substring(5)
            else -> x.substring(0, 5) + "-" + x.substring(5, 10) + "-" + x.substring(10)
        }
    }

    /** Cocokkan kode dengan IP dan PPPoE user dari ONT. */
    @Throws(NoSuchAlgorithmException::class)
    fun cocok(kode: String, ip: String, pppUserDariOnt: String): Boolean {
        val isi = baca(kode) ?: return false
        if (isi.ip != ip.trim()) return false
        val hash = hashDari(ip, pppUserDariOnt)
        // The hash is recomputed from the device's user, which hashDari lowercases, so the IP and
        // the user (ignoring case) decide the match.
        return isi.hash.equals(hash, ignoreCase = true)
    }
}
