package com.welnonex.mobile.pelanggan

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app here: the ONT stand-in at 192.168.1.1, then MainActivity under Robolectric, and
 * prints the text the screen shows. With -Dkode=… that code is stored first, so the app connects
 * by itself. Run: mvn -q test -Dtest=MulaiAplikasi -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class MulaiAplikasi {
    @get:Rule val layar = createEmptyComposeRule()

    @Test fun mulai() {
        val ont = OntTiruan("192.168.1.1").mulai()
        println("ONT tiruan di 192.168.1.1, kode aksesnya: " + KodeOnt.buat("192.168.1.1", "pelanggan01@isp"))
        val kode = System.getProperty("kode").orEmpty()
        Simpanan(ApplicationProvider.getApplicationContext()).kode = kode
        ActivityScenario.launch(MainActivity::class.java)
        if (kode.isNotBlank()) {
            runCatching { layar.waitUntil(15_000) { layar.onAllNodesWithText("perangkat terhubung", substring = true).fetchSemanticsNodes().isNotEmpty() } }
        }
        layar.waitForIdle()
        for (node in layar.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text) or
            SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText), useUnmergedTree = true).fetchSemanticsNodes()) {
            val teks = node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ")
            val isian = node.config.getOrNull(SemanticsProperties.EditableText)
            println(if (isian == null) teks else "$teks [$isian]")
        }
        ont.berhenti()
    }
}
