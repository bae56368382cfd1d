/*
 * Shared colour constants as ARGB hex literals, several of which feed MainActivity's colour
 * scheme.
 */
package com.welnonex.mobile.pelanggan

import androidx.compose.ui.graphics.Color

val BIRU = Color(0xFF0B5FFF)
val HIJAU = Color(0xFF12A150)
val MERAH = Color(0xFFD92D20)
val KUNING = Color(0xFFF59E0B)
val ABU = Color(0xFF667085)
