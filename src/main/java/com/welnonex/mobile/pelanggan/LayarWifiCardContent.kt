/*
 * Renders the edit card for one WiFi network name and password, and passes saving to simpanKeOnt.
 * All form state lives in MutableState holders supplied by the caller, so this code reads them for
 * display and writes them on each edit. The flags adaPerubahan, perluKunci and bolehSimpan arrive
 * already computed and are only read here. The save button and the keyboard Done action both call
 * simpanKeOnt with the same state holders.
 */
package com.welnonex.mobile.pelanggan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * simpan is true while a save is running and disables the inputs. lihatKunci switches password
 * masking on and off. galat, berhasil and peringatanPermanen are message slots, and null means the
 * box is not shown.
 */
@Composable
internal fun ColumnScope.LayarWifiCardContent(
    nama: MutableState<String>,
    kunci: MutableState<String>,
    simpan: MutableState<Boolean>,
    lihatKunci: MutableState<Boolean>,
    galat: MutableState<String?>,
    berhasil: MutableState<String?>,
    peringatanPermanen: MutableState<String?>,
    sesi: Sesi,
    simpanan: Simpanan,
    scope: CoroutineScope,
    adaPerubahan: Boolean,
    perluKunci: Boolean,
    bolehSimpan: Boolean,
    onSesiBaru: (Sesi) -> Unit,
) {
    // spacedBy also applies around the Spacer children. For example, the 2dp Spacer below the
    // header gives 6 + 2 + 6 = 14dp between the header and the name field.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {

        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Wifi, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = BIRU)
            Spacer(Modifier.width(8.dp))
            Text("WIFI ANDA (SSID 1)", color = ABU,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        }

        Spacer(Modifier.height(2.dp))

        // Each edit clears galat and berhasil, so an old error or success message disappears as
        // soon as the user types again.
        OutlinedTextField(
            value = nama.value,
            onValueChange = {
                nama.value = it
                galat.value = null
                berhasil.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !simpan.value,
            label = { Text("Nama WiFi (SSID)") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )

        // The key field is editable only when a key is required and no save is running. When
        // perluKunci is false, the field still shows but is disabled, and it has no visibility
        // toggle.
        OutlinedTextField(
            value = kunci.value,
            onValueChange = {
                kunci.value = it
                galat.value = null
                berhasil.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !simpan.value && perluKunci,
            label = { Text("Kunci WiFi (password)") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            trailingIcon = {
                if (perluKunci) {
                    // This toggle only flips lihatKunci. The visualTransformation below reads that
                    // flag to choose masked or plain display, and the stored kunci value does not
                    // change.
                    IconButton(onClick = { lihatKunci.value = !lihatKunci.value }) {
                        Icon(
                            imageVector = if (lihatKunci.value) Icons.Default.VisibilityOff
                            else Icons.Default.Visibility,
                            contentDescription = if (lihatKunci.value) "Sembunyikan" else "Tampilkan",
                        )
                    }
                }
            },
            visualTransformation = if (lihatKunci.value) VisualTransformation.None
            else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = {
                simpanKeOnt(
                    nama, kunci, sesi, scope, simpan, galat,
                    berhasil, peringatanPermanen, simpanan, onSesiBaru
                )
            }),
        )

        // The random-password button sets lihatKunci to true, so the user can see the generated
        // key before saving. It also clears the result messages, just as typing does.
        if (perluKunci) {
            TextButton(
                onClick = {
                    kunci.value = acakKunci()
                    lihatKunci.value = true
                    galat.value = null
                    berhasil.value = null
                },
                enabled = !simpan.value,
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
            ) {
                Icon(Icons.Default.Refresh, contentDescription = null,
                    modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("Acak password", style = MaterialTheme.typography.labelSmall)
            }
        }

        // The hint compares String.length with 8. A 7-character key shows it, and an 8-character
        // key hides it. It only appears when a key is required.
        if (perluKunci && kunci.value.length < 8) {
            Text(
                "Password minimal 8 karakter. Tombol simpan aktif setelah terpenuhi.",
                color = KUNING,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The boxes stack in a fixed order: error, then success, then the permanent warning. The
        // edit handlers here never reset peringatanPermanen, so that box stays after typing while
        // the other two are cleared.
        galat.value?.let {
            Spacer(Modifier.height(4.dp))
            KotakPesan(it, MERAH)
        }
        berhasil.value?.let {
            Spacer(Modifier.height(4.dp))
            KotakPesan(it, HIJAU)
        }
        peringatanPermanen.value?.let {
            Spacer(Modifier.height(4.dp))
            KotakPesan(it, KUNING)
        }

        Spacer(Modifier.height(6.dp))
        // The button's enabled state depends only on bolehSimpan. Whether a save is running or
        // there are no changes affects only the label drawn inside.
        Button(
            onClick = {
                simpanKeOnt(
                    nama, kunci, sesi, scope, simpan, galat, berhasil,
                    peringatanPermanen, simpanan, onSesiBaru
                )
            },
            enabled = bolehSimpan,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(13.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BIRU),
        ) {
            // The branches are checked in order, so "TIDAK ADA PERUBAHAN" wins even when simpan is
            // true. The spinner and "MENYIMPAN KE ONT..." appear only when there are changes and a
            // save is running.
            when {
                !adaPerubahan -> Text("TIDAK ADA PERUBAHAN")
                simpan.value -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(17.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("MENYIMPAN KE ONT...")
                }
                else -> Text("SIMPAN KE ONT")
            }
        }
    }
}
