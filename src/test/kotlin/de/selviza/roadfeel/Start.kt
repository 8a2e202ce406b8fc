package de.selviza.roadfeel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Der Start der App in ihrem Wirt Robolectric (README: `mvn test -Dtest=Start`): die echte MainActivity.
 * roadfeel.klicks, durch ';' getrennt: ein Text tippt das Element mit diesem Text an, „Feld=Text“
 * tippt Text in das Feld; „erlauben“ beantwortet den Rechte-Dialog, „fahren“ liefert Sensor- und
 * GPS-Daten, „hochladen“ lässt die geplante Übertragung laufen (Netz da), „datei“ zeigt die neueste
 * Fahrtdatei; „koppeln Adresse Name“, „verbinden Adresse“, „trennen Adresse“ wie Bluetooth,
 * „warten s“ lässt Sekunden vergehen.
 * Am Ende: der Text des Bildschirms und sein Bild unter target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class Start {
    @get:Rule(order = 0) val wirt = Wirt()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun start() {
        wirt.starten()
        try { klicken() } finally { zeigen() }
    }

    private fun klicken() {
        for (k in System.getProperty("roadfeel.klicks").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("» $k")
            val (wort, rest) = k.substringBefore(' ') to k.substringAfter(' ', "")
            when {
                k == "erlauben" -> wirt.erlauben()
                k == "fahren" -> wirt.fahren()
                k == "hochladen" -> wirt.hochladen()
                k == "datei" -> wirt.zeilen().forEach(::println)
                wort == "koppeln" -> wirt.koppeln(rest.substringBefore(' '), rest.substringAfter(' '))
                wort == "verbinden" || wort == "trennen" -> wirt.acl(rest, wort == "verbinden")
                wort == "warten" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(rest.toLong()))
                '=' in k -> compose.onNode(hasSetTextAction() and hasText(k.substringBefore('=')))
                    .apply { runCatching { performScrollTo() } }.performTextReplacement(k.substringAfter('='))
                else -> compose.onAllNodes(hasText(k) and hasClickAction()).onFirst()
                    .apply { runCatching { performScrollTo() } }.performClick()
            }
            compose.waitForIdle()
            wirt.dienste()
        }
    }

    private fun zeigen() {
        compose.waitForIdle()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach {
            println(compose.onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE))
        }
        val v = wirt.activity.window.decorView
        val bild = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        File("target/start.png").outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bild: target/start.png")
    }
}
