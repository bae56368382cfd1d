/*
 * Renders the connected-devices card from state holders the caller owns, and changes that state
 * only through the reload, block and unblock actions. Content reads the device list, the
 * blocked-MAC list and the message states. It builds a header with a reload control, a WiFi/cable
 * summary and one row per device. Each row shows either a blocked label or a block button, and the
 * card ends with the blocked list and any error or success message. The block button only stores
 * the chosen device in konfirmasi, while reload and unblock pass every shared holder to muat and
 * bukaBlokir.
 */
package com.welnonex.mobile.pelanggan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Isi kartu "PERANGKAT TERHUBUNG": ringkasan dan daftar perangkat yang
 * tersambung (WiFi dan kabel), tombol blokir per perangkat, daftar MAC yang
 * diblokir beserta tombol buka blokirnya, serta pesan galat/berhasil.
 */

@Composable
private fun BagianPerangkatContent.labelTombolBlokir() {
    // Label for each device's block button, the same size and weight as the unblock label.
    Text("Blokir", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
}

/**
 * Refresh icon, sized 18dp like the header's device icon and the loading spinner that takes its
 * place.
 */
@Composable
private fun BagianPerangkatContent.ikonMuatUlang() {
    Icon(Icons.Default.Refresh, "Muat ulang", tint = ABU, modifier = Modifier.size(18.dp))
}

@Composable
private fun BagianPerangkatContent.labelTombolBukaBlokir() {
    Text("Buka blokir", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
}

/**
 * Holds no state of its own: every field is a holder or value supplied by the caller, and
 * blokirMac is the set of already-normalized MACs that decides which rows show as blocked.
 */
internal class BagianPerangkatContent(
    private val scope: CoroutineScope,
    private val sesi: Sesi,
    private val memuat: MutableState<Boolean>,
    private val galat: MutableState<String?>,
    private val daftar: MutableState<List<OnuPelangganClient.PerangkatPelanggan>?>,
    private val mode: MutableState<Int>,
    private val blokir: MutableState<List<OnuPelangganClient.MacTerblokir>>,
    private val blokirMac: Set<String>,
    private val konfirmasi: MutableState<OnuPelangganClient.PerangkatPelanggan?>,
    private val berhasil: MutableState<String?>,
) {
    /**
     * Isi kartu: perangkat terhubung, daftar MAC terblokir, dan pesan status.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Devices, null, tint = BIRU, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("PERANGKAT TERHUBUNG", color = ABU, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                // While memuat is true the spinner replaces the refresh button, so a reload cannot
                // be started from here until the current load finishes.
                if (memuat.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = BIRU, strokeWidth = 2.dp)
                } else {
                    // The lambda is kept across recompositions as long as scope and sesi stay the
                    // same, so IconButton receives the same onClick instance.
                    val muat = remember(scope, sesi) {
                        { muat(scope, memuat, galat, sesi, daftar, mode, blokir) }
                    }
                    IconButton(onClick = muat) { ikonMuatUlang() }
                }
            }

            // Read once into a local so the null checks below smart-cast and the whole card uses
            // one snapshot of the list.
            val daftarLokal = daftar.value
            // Only entries whose jalur starts with "WiFi" or equals "LAN" are counted. For "WiFi
            // 2.4G", "WiFi 5G" and "LAN" the summary reads "3 perangkat terhubung (2 WiFi, 1
            // kabel)". With no LAN entry the cable part is dropped, giving "(2 WiFi)".
            val wifi = daftarLokal?.count { it.jalur.startsWith("WiFi") } ?: 0
            val kabel = daftarLokal?.count { it.jalur == "LAN" } ?: 0
            val ringkasan = when {
                // Null means the list has not been read yet, which is kept apart from an empty
                // list meaning nothing is connected.
                daftarLokal == null -> "Membaca daftar perangkat…"
                daftarLokal.isEmpty() -> "Tidak ada perangkat terhubung saat ini."
                else -> "${daftarLokal.size} perangkat terhubung (${wifi} WiFi" +
                    (if (kabel > 0) ", ${kabel} kabel" else "") + ")"
            }
            Text(
                ringkasan,
                color = if (daftarLokal.isNullOrEmpty()) ABU else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )

            daftarLokal?.forEach { p ->
                val macNorm = p.mac.replace(":", "").lowercase()
                val diblokir = macNorm in blokirMac
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFFF6F7F9), RoundedCornerShape(11.dp)).padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            p.nama.ifBlank { macRapi(p.mac) },
                            fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium,
                        )
                        val detail = buildList {
                            add(p.jalur)
                            if (p.ip.isNotBlank()) add(p.ip)
                        }.joinToString(" · ")
                        Text(detail, color = ABU, style = MaterialTheme.typography.bodySmall)
                    }
                    if (diblokir) {
                        Text("Diblokir", color = MERAH, style = MaterialTheme.typography.labelSmall)
                    } else {
                        // Pressing the button only records the device in konfirmasi; the blocking
                        // itself is not started in this composable.
                        val pilih = remember(p) { { konfirmasi.value = p } }
                        // Disabled while loading and for devices with a blank MAC.
                        TextButton(
                            onClick = pilih,
                            enabled = !memuat.value && p.mac.isNotBlank(),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                        ) { labelTombolBlokir() }
                    }
                }
            }

            // Daftar MAC yang diblokir.
            val daftarBlokir = blokir.value
            // The section and its heading appear only when at least one MAC is blocked.
            if (daftarBlokir.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                Text("DIBLOKIR", color = ABU, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                daftarBlokir.forEach { m ->
                    Row(
                        modifier = Modifier.fillMaxWidth().background(MERAH.copy(alpha = 0.06f), RoundedCornerShape(11.dp)).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(macRapi(m.mac), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                        // Keyed on the entry, so each blocked row keeps its own callback that
                        // unblocks exactly that MAC.
                        val buka = remember(scope, sesi, m) {
                            { bukaBlokir(scope, memuat, galat, berhasil, sesi, daftar, mode, blokir, m) }
                        }
                        TextButton(
                            onClick = buka, enabled = !memuat.value,
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                        ) { labelTombolBukaBlokir() }
                    }
                }
            }

            // The error and success boxes are independent, so both can appear at once if both
            // holders are set.
            galat.value?.let { KotakPesan(it, MERAH) }
            berhasil.value?.let { KotakPesan(it, HIJAU) }

            // This hint is shown on every state, including loading and empty.
            Text(
                "Blokir perangkat lewat alamat MAC: perangkat tidak bisa tersambung ke WiFi ini sampai Anda membuka blokirnya.",
                color = ABU, style = MaterialTheme.typography.bodySmall,
            )
        }
    }

}
