/*
 * Checks that, after setup, a plain launch shows the home screen and schedules background work.
 * The Wirt rule runs before the compose rule, so WorkManager exists before MainActivity starts.
 */
package de.selviza.roadfeel

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class AppStartTest {
    @get:Rule(order = 0) val wirt = Wirt()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun startseiteNachDerEinrichtung() {
        wirt.eingerichtet()
        wirt.starten()
        compose.onNodeWithText("Von Hand starten").assertExists()
        compose.onNodeWithText("Fahrzeuge & Auto-Start").assertExists()
        // Der Start plant den stündlichen Takt und eine Übertragung (diese aus einem eigenen Thread).
        val wm = WorkManager.getInstance(wirt.app)
        // Waits up to 10 s because a check made at once could still see no "upload" entry. Exactly
        // one "upload-takt" entry is then required, which would catch the periodic work being
        // scheduled twice.
        compose.waitUntil(10_000) { wm.getWorkInfosForUniqueWork("upload").get().isNotEmpty() }
        assertEquals(1, wm.getWorkInfosForUniqueWork("upload-takt").get().size)
    }
}
