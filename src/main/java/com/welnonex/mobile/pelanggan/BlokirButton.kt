/*
 * Renders a red button that, on tap, passes the chosen device and all the shared screen state to
 * bagianPerangkatBlokir.
 */
package com.welnonex.mobile.pelanggan

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. Every MutableState is owned by the caller and passed through
 * unchanged, so any change bagianPerangkatBlokir makes is seen by the caller.
 */
@Composable internal fun BlokirButton(scope: CoroutineScope, sesi: Sesi, perangkat: OnuPelangganClient.PerangkatPelanggan, memuat: MutableState<Boolean>, galat: MutableState<String?>, berhasil: MutableState<String?>, mode: MutableState<Int>, daftar: MutableState<List<OnuPelangganClient.PerangkatPelanggan>?>, blokir: MutableState<List<OnuPelangganClient.MacTerblokir>>, konfirmasi: MutableState<OnuPelangganClient.PerangkatPelanggan?>) {
    Button(
        onClick = {
            bagianPerangkatBlokir(scope, memuat, galat, berhasil, sesi, mode, daftar, blokir, konfirmasi, perangkat)
        },
        colors = ButtonDefaults.buttonColors(containerColor = MERAH)) {
        Text("Blokir dari WiFi", maxLines = 1)
    }
}
