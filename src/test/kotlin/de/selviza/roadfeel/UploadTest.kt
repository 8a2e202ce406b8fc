/*
 * Runs uploads against a separate JVM receiver started from stubs/Empfang.java on a free loopback
 * port, with files landing in a temporary ablage folder. Each test gets a fresh receiver in
 * @Before, which is shut down in @After. The cases cover a recorded trip arriving gzip-compressed
 * under the device's kennung, resuming a partly stored file, pausing when consent or a privacy
 * zone is missing, and deleting server data, which also issues a new kennung.
 */
package de.selviza.roadfeel

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import de.selviza.roadfeel.core.Fahrten
import de.selviza.roadfeel.core.Kompakt
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDateTime
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Übertragung an den Ersatz-Empfänger aus stubs/, auf einem loopback-Port als „Eigene Adresse“. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class UploadTest {
    @get:Rule(order = 0) val wirt = Wirt()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: Process
    private lateinit var basis: String
    private val ablage get() = File(tmp.root, "ablage")

    @Before
    fun empfang() {
        // Binds port 0 to obtain a free port number, then releases it at once so the receiver can
        // take it.
        val port = ServerSocket(0).use { it.localPort }
        server = ProcessBuilder("java", "stubs/Empfang.java", "$port", ablage.path).redirectErrorStream(true).start()
        val ende = System.currentTimeMillis() + 30_000
        // Polls every 100 ms until a connection succeeds, and fails after 30 s or as soon as the
        // process exits.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < ende && server.isAlive) { "Empfang startet nicht" }
            Thread.sleep(100)
        }
        basis = "http://127.0.0.1:$port/"
        Einstellungen.setEigenesZiel(wirt.app, basis)
        // Turns off the Wi-Fi-only restriction so the upload can run in the test.
        Einstellungen.setNurWlan(wirt.app, false)
    }

    @After
    fun aus() { server.destroy() }

    private fun angekommen(): List<File> = ablage.walk().filter { it.isFile }.toList()

    @Test
    fun aufgezeichneteFahrtKommtAnonymAn() {
        wirt.rechte(Manifest.permission.ACCESS_FINE_LOCATION)
        // The zone lies far from the driven points; it is set because uploads pause when no zone
        // exists.
        Einstellungen.setPrivatzone(wirt.app, 48.0, 11.0)
        AufnahmeDienst.start(wirt.app)
        wirt.dienste()
        wirt.fahren(listOf(52.50 to 13.40, 52.51 to 13.40, 52.52 to 13.40))
        AufnahmeDienst.stop(wirt.app)
        wirt.dienste()
        wirt.hochladen()

        val name = AufnahmeDienst.dateien(wirt.app).single().name
        val kennung = Einstellungen.kennung(wirt.app)
        val f = angekommen().single()
        // The receiver stores each upload as kennung/filename, so the path shows which kennung was
        // sent.
        assertEquals(File(File(ablage, kennung), name), f)
        val z = GZIPInputStream(f.inputStream()).bufferedReader().readLines()
        assertTrue(z.contains("# kennung $kennung"))
        assertTrue(z.contains(Kompakt.KOPF))
        assertEquals(listOf("52.51"), z.filter { it.startsWith("gps,") }.map { it.split(',')[3] })
        // The expected line keeps the values 0.2 and 9.81 that wirt.fahren sends, while the value
        // between them may vary.
        assertTrue(z.any { it.matches(Regex("a,5000,[0-9.]+,0.2,9.81")) })
        assertEquals(setOf(name), Einstellungen.hochgeladen(wirt.app))
        assertTrue(Einstellungen.uploadStatus(wirt.app).endsWith("1 Fahrt(en) übertragen."))
        assertTrue(Upload.ausgang(wirt.app).list()!!.isEmpty())
    }

    @Test
    fun abgebrochenerUploadGehtAbDemStandWeiter() {
        // Multiplying the index by 7 and truncating to a byte gives varied content, so a wrong
        // resume offset would break the byte comparison below.
        val f = tmp.newFile("x.gz").apply { writeBytes(ByteArray(200_000) { (it * 7).toByte() }) }
        File(ablage, "abc").mkdirs()
        // The receiver already holds the first 50,000 bytes, so the client must resume from there;
        // 0.05 MB is logged rounded to 0.1 MB.
        File(ablage, "abc/x.gz").writeBytes(f.readBytes().copyOf(50_000))
        val log = mutableListOf<String>()
        Upload.hochladen(f, "${basis}fahrten/x.gz", "abc", log = { log += it })
        assertTrue(log.toString(), log.any { it.endsWith("Antwort weiter ab 0.1 MB") })
        assertTrue(f.readBytes().contentEquals(File(ablage, "abc/x.gz").readBytes()))
        // Ein zweiter Lauf findet sie vollständig.
        log.clear()
        Upload.hochladen(f, "${basis}fahrten/x.gz", "abc", log = { log += it })
        assertTrue(log.any { it.endsWith("schon vollständig da") })
    }

    @Test
    fun ohneZustimmungOderPrivatzonePausiert() {
        val name = Fahrten.nameFor(LocalDateTime.of(2026, 12, 1, 10, 0))
        GZIPOutputStream(File(AufnahmeDienst.ordner(wirt.app), name).outputStream()).use { it.write("# x\n".toByteArray()) }
        wirt.eingerichtet()
        wirt.starten()
        compose.onNodeWithText("Einstellungen").performClick()
        // Taps "Jetzt übertragen", runs the enqueued work with wirt.hochladen, and expects the
        // given pause reason on screen.
        fun jetzt(status: String) {
            compose.onNodeWithText("Jetzt übertragen").performScrollTo().performClick()
            wirt.hochladen()
            compose.onNodeWithText("Übertragung pausiert: $status", substring = true).assertExists()
        }
        jetzt("Privatzone fehlt.")
        // Once the zone is set, the pause reason moves from the missing zone to the share switch.
        Einstellungen.setPrivatzone(wirt.app, 48.0, 11.0)
        compose.onNodeWithText("Straßenzustand teilen").performScrollTo().performClick()
        jetzt("„Straßenzustand teilen“ ist aus.")
        assertTrue(angekommen().isEmpty())
        assertTrue(Einstellungen.hochgeladen(wirt.app).isEmpty())
        compose.onNodeWithText("Keine gültige Adresse", substring = true).assertDoesNotExist()
        // An ftp address must be flagged as invalid, whereas the http address set in @Before
        // raised no warning.
        compose.onNode(hasSetTextAction() and hasText("Adresse")).performScrollTo().performTextReplacement("ftp://x")
        compose.onNodeWithText("Keine gültige Adresse", substring = true).assertExists()
    }

    @Test
    fun meineDatenLoeschenGibtNeueKennung() {
        val alt = Einstellungen.kennung(wirt.app)
        // Places one file under the current kennung on the receiver, so the deletion reports 1
        // trip.
        File(ablage, "$alt/f.gz").apply { parentFile!!.mkdirs() }.writeText("x")
        wirt.eingerichtet()
        wirt.starten()
        compose.onNodeWithText("Einstellungen").performClick()
        compose.onNodeWithText("Meine Daten auf dem Server löschen").performScrollTo().performClick()
        // The result arrives later, so the test waits up to 10 s for the text.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Auf dem Server gelöscht: 1 Fahrt(en)", substring = true).assertExists() }.isSuccess }
        val neu = Einstellungen.kennung(wirt.app)
        assertNotEquals(alt, neu)
        assertFalse(File(ablage, alt).exists())
        compose.onNodeWithText("Meine Daten auf dem Server löschen").performClick()
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Auf dem Server lag nichts", substring = true).assertExists() }.isSuccess }
        // Even when nothing lay on the server, a new kennung is issued.
        assertNotEquals(neu, Einstellungen.kennung(wirt.app))
    }
}
