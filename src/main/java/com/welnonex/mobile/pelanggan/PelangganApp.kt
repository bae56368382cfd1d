/*
 * The app's two screens. Without a Sesi the customer types the access code and connects; with one
 * the main screen shows the WiFi card, the devices card and the control that forgets the code. A
 * stored code connects by itself at start, and a permanent save left pending by an earlier WiFi
 * change is retried on each connection.
 */
package com.welnonex.mobile.pelanggan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The screen is chosen only by whether sesi is null; kode starts from the stored code, so a
 * returning user sees it already in the field.
 */
@Composable
fun PelangganApp(simpanan: Simpanan) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts null even when a code is stored, so the code screen shows until the automatic connect
    // finishes.
    val sesi = remember { mutableStateOf<Sesi?>(null) }
    val kode = remember { mutableStateOf(simpanan.kode) }
    val menghubungkan = remember { mutableStateOf(false) }
    val pesan = remember { mutableStateOf<String?>(null) }
    // hubungkan always uses the current kode.value. On success it writes the code and IP to
    // simpanan before the main screen appears; on failure it stores nothing and only shows the
    // message.
    val hubungkan: () -> Unit = {
        menghubungkan.value = true
        pesan.value = null
        scope.launch {
            val hasil = cari(context, kode.value)
            val baru = hasil.sesi
            if (baru != null) {
                simpanan.kode = baru.kode
                simpanan.alamat = baru.ip
                // Perubahan WiFi yang belum tersimpan permanen dicoba simpan lagi.
                if (simpanan.perluSimpan && simpanPermanen(baru).first) simpanan.perluSimpan = false
                sesi.value = baru
            } else {
                pesan.value = hasil.pesan
            }
            // Reset on both paths, which enables the field and the button again.
            menghubungkan.value = false
        }
    }
    // Runs once when PelangganApp enters composition. It reads the stored code, which kode was
    // also seeded from, so the auto-connect sends the same code the field shows.
    LaunchedEffect(Unit) { if (simpanan.kode.isNotBlank()) hubungkan() }
    val aktif = sesi.value
    if (aktif == null) {
        LayarKode(kode, menghubungkan.value, pesan.value, hubungkan)
    } else {
        // Clears the storage, then the field, then the session; with sesi null the code screen
        // shows an empty field.
        LayarUtama(aktif, simpanan, scope, onSesiBaru = { sesi.value = it }, onLupakan = {
            simpanan.lupakan()
            kode.value = ""
            sesi.value = null
        })
    }
}

@Composable
private fun LayarKode(kode: MutableState<String>, menghubungkan: Boolean, pesan: String?, hubungkan: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Spacer(Modifier.height(24.dp))
        Text("KODE AKSES ONT", color = ABU, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        Text(
            "Masukkan kode 15 karakter dari penyedia layanan Anda, saat HP tersambung ke WiFi rumah.",
            color = ABU, style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = kode.value,
            onValueChange = { kode.value = KodeOnt.rapikan(it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !menghubungkan,
            label = { Text("Kode akses") },
            placeholder = { Text("XXXXX-XXXXX-XXXXX") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { hubungkan() }),
        )
        Button(
            onClick = hubungkan,
            enabled = !menghubungkan && kode.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(13.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BIRU),
        ) {
            if (menghubungkan) {
                CircularProgressIndicator(modifier = Modifier.size(17.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                Spacer(Modifier.width(8.dp))
                Text("MENGHUBUNGKAN...")
            } else {
                Text("HUBUNGKAN")
            }
        }
        pesan?.let { KotakPesan(it, MERAH) }
    }
}

@Composable
private fun LayarUtama(sesi: Sesi, simpanan: Simpanan, scope: CoroutineScope, onSesiBaru: (Sesi) -> Unit, onLupakan: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val model = sesi.identitas?.model.orEmpty()
        Text(if (model.isBlank()) "ONT ${sesi.ip}" else "$model · ${sesi.ip}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            // Both cards launch their work on PelangganApp's scope, not on a scope of their own.
            KartuWifi(sesi, simpanan, scope, onSesiBaru)
        }
        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            KartuPerangkat(sesi, scope)
        }
        TextButton(onClick = onLupakan, modifier = Modifier.fillMaxWidth()) {
            Text("Lupakan kode akses", color = MERAH)
        }
    }
}

/** Kotak pesan: teks berwarna di atas latar tipis warna yang sama. */
@Composable
internal fun KotakPesan(pesan: String, warna: Color) {
    // The tint is drawn before the padding, so it fills the whole box, padding included.
    Text(
        pesan, color = warna, style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.fillMaxWidth().background(warna.copy(alpha = 0.08f), RoundedCornerShape(11.dp)).padding(10.dp),
    )
}
