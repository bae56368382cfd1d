/*
 * Draws the eye icon for a show/hide toggle, reading the shared flag without ever changing it.
 */
package com.welnonex.mobile.pelanggan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable private fun LihatKunciIcon(lihatKunci: MutableState<Boolean>) {
    // When the flag is true the icon offers to hide (crossed eye), otherwise to show, and the
    // description text follows the same choice.
    Icon(if (lihatKunci.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        if (lihatKunci.value) "Sembunyikan" else "Lihat", tint = ABU)
}
