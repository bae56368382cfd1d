/*
 * Starts the customer app by building one Simpanan from the activity context, then hosts the
 * Compose tree inside a light Material 3 theme whose brand colours come from the shared colour
 * constants. PelangganApp receives the store and is drawn on the theme's background colour.
 */
package com.welnonex.mobile.pelanggan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate, so each time the activity is recreated a new instance wraps the
        // same preferences file.
        val simpanan = Simpanan(this)
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = BIRU,
                    onPrimary = Color.White,
                    secondary = HIJAU,
                    background = Color(0xFFF6F7F9),
                    surface = Color.White,
                    onSurface = Color(0xFF101828),
                    onSurfaceVariant = ABU,
                    error = MERAH
                )
            ) {
                Surface(color = MaterialTheme.colorScheme.background) {
                    PelangganApp(simpanan)
                }
            }
        }
    }
}
