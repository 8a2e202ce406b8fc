/*
 * Schedules and performs uploads of finished runs and asks the receiver to delete data for a
 * kennung. planen and takt enqueue UploadArbeit through WorkManager, as the unique one-time work
 * "upload" and the hourly periodic work "upload-takt". Both require a connected network. Before
 * upload, anonym streams a gzip run file through Teilnahme.anonymisieren and Kompakt.Kodierer into
 * a new gzip file. hochladen hashes that file and sends a zero-length PUT to learn the receiver's
 * state. It then sends parts until stand, via Uebertragung.deuten, reports Fertig, an error or a
 * stall. If the probe returns Unbekannt, it falls back to one whole-file PUT.
 */
package de.selviza.roadfeel

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import de.selviza.roadfeel.core.Kompakt
import de.selviza.roadfeel.core.Teilnahme
import de.selviza.roadfeel.core.Uebertragung
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

/** Überträgt abgeschlossene Läufe zum Server. */
object Upload {
    private const val TOKEN = "YOUR_API_TOKEN"

    /**
     * Shared by planen and takt, so both kinds of work run only while some network is connected.
     */
    private val netz = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * Fordert eine Übertragung an. Ob schon eine läuft (Arbeit RUNNING oder Lauf-Lock gehalten),
     * entscheidet über Uebertragung.planPolitik, ob die bestehende Arbeit behalten (KEEP)
     * oder ersetzt (REPLACE) wird.
     */
    fun planen(ctx: Context, vonHand: Boolean = false) {
        // The thread keeps only the application context, not the caller's context.
        val app = ctx.applicationContext
        // The WorkManager query below blocks on get(), so planen returns at once and does the work
        // on its own thread.
        thread {
            val wm = WorkManager.getInstance(app)
            // A failed or interrupted query counts as not running. A held UploadArbeit.lauf lock
            // still counts as running.
            val laeuft = runCatching {
                wm.getWorkInfosForUniqueWork("upload").get()
                    .any { it.state == WorkInfo.State.RUNNING }
            }.getOrDefault(false) || UploadArbeit.lauf.isLocked
            if (vonHand) {
                Einstellungen.setUploadStatus(
                    app, if (laeuft) "Übertragung läuft bereits." else "Übertragung startet …")
            }
            // Failed runs retry with exponential backoff starting at five minutes.
            val req = OneTimeWorkRequestBuilder<UploadArbeit>()
                .setConstraints(netz)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()
            val plan = Uebertragung.planPolitik(laeuft)
            val policy = if (plan == Uebertragung.Plan.BEHALTEN)
                ExistingWorkPolicy.KEEP else ExistingWorkPolicy.REPLACE
            // Uses the same unique name that was queried above, so the chosen policy applies to
            // exactly that work.
            wm.enqueueUniqueWork("upload", policy, req)
        }
    }

    /** Periodischer Takt: stößt stündlich eine Übertragung an, sobald Netz da ist. */
    fun takt(ctx: Context) {
        val req = PeriodicWorkRequestBuilder<UploadArbeit>(1, TimeUnit.HOURS)
            .setConstraints(netz)
            .build()
        // KEEP leaves an already scheduled hourly work and its timing untouched when takt is
        // called again.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "upload-takt", ExistingPeriodicWorkPolicy.KEEP, req)
    }

    fun imWlan(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // True as soon as any network reports Wi-Fi transport. A network whose capabilities are
        // null counts as not Wi-Fi.
        return cm.allNetworks.any {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
    }

    /**
     * Creates the directory on every call, ignores the result of mkdirs and returns the File
     * either way.
     */
    fun ausgang(ctx: Context) = File(ctx.filesDir, "ausgang").apply { mkdirs() }

    /** Prüfsumme in 64-KiB-Häppchen, die Datei wandert nie ganz in den Speicher. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val puffer = ByteArray(1 shl 16)
            while (true) {
                val n = ins.read(puffer)
                if (n < 0) break
                md.update(puffer, 0, n)
            }
        }
        // Two lowercase hex digits per byte give a 64-character string. It is compared with the
        // server's sha256 field and sent as X-SHA256.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Wandelt einen fertigen Lauf in eine anonymisierte, gzip-komprimierte Datei.
     */
    fun anonym(f: File, ziel: File, kennung: String) {
        ziel.parentFile?.mkdirs()
        // Closing the writer also closes the gzip stream, which writes the gzip trailer. Output is
        // buffered in 64 KiB.
        GZIPOutputStream(FileOutputStream(ziel), 1 shl 16).bufferedWriter().use { aus ->
            // Alle geöffneten Leser, am Ende werden sie geschlossen.
            val leser = ArrayList<java.io.Reader>()
            // Ein Kodierer für den ganzen Lauf, sein Zustand bleibt über alle Zeilen erhalten.
            val codec = Kompakt.Kodierer()
            try {
                Teilnahme.anonymisieren(
                    {
                        // Each call of this opener opens a fresh reader on f and records it. Every
                        // reader it opens is then closed in the finally block.
                        val r = GZIPInputStream(FileInputStream(f), 1 shl 16).reader().buffered()
                        leser.add(r)
                        // A read error yields null just like end of file, so it silently ends the
                        // line sequence.
                        generateSequence { runCatching { r.readLine() }.getOrNull() }
                    },
                    kennung,
                    { z -> codec.zeilen(z) { aus.write(it); aus.newLine() } },
                )
            } finally {
                // Close errors are swallowed so that one failing reader neither stops the others
                // from closing nor hides an exception from anonymisieren.
                leser.forEach { runCatching { it.close() } }
            }
        }
    }

    /**
     * Bittet den Empfänger, alle Daten zur Kennung zu löschen. Liefert den HTTP-Code und die
     * gemeldete Anzahl gelöschter Einträge (0, wenn sie sich nicht lesen lässt).
     */
    @Throws(IOException::class)
    fun loeschen(ziel: String, kennung: String): Pair<Int, Int> {
        val c = URL(ziel).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "DELETE"
            c.connectTimeout = 10_000
            c.readTimeout = 60_000
            c.setRequestProperty("X-RoadFeel-Kennung", kennung)
            // The bearer token and version header are sent only when TOKEN is not blank.
            if (TOKEN.isNotBlank()) {
                c.setRequestProperty("Authorization", "Bearer $TOKEN")
                c.setRequestProperty("X-RoadFeel-Version", "0.6.16")
            }
            // Reading responseCode is what actually sends the request.
            val code = c.responseCode
            var geloescht = 0
            // The body is read only on 200. A missing key or unparsable JSON yields 0.
            if (code == HttpURLConnection.HTTP_OK) geloescht = runCatching {
                JSONObject(c.inputStream.bufferedReader().readText()).optInt("geloescht") }.getOrDefault(0)
            return code to geloescht
        } finally { c.disconnect() }
    }

    /** PUT-Verbindung zum Empfänger, zum Abfragen des Stands oder zum Senden eines Teils. */
    @Throws(IOException::class)
    private fun verbindung(ziel: String, kennung: String, soll: String, laenge: Long, bereich: String?): HttpURLConnection =
        (URL(ziel).openConnection() as HttpURLConnection).apply {
            // Fixed-length streaming sends the body unbuffered, and exactly laenge bytes must be
            // written. The probe passes 0 and writes nothing.
            requestMethod = "PUT"; doOutput = true; connectTimeout = 10_000; readTimeout = 120_000
            setFixedLengthStreamingMode(laenge)
            setRequestProperty("Content-Type", "application/gzip")
            setRequestProperty("X-SHA256", soll)
            setRequestProperty("X-RoadFeel-Kennung", kennung)
            // Only part uploads and the probe set Content-Range. hochladenGanz passes null.
            if (bereich != null) setRequestProperty("Content-Range", bereich)
            if (TOKEN.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $TOKEN")
                setRequestProperty("X-RoadFeel-Version", "0.6.16")
            }
        }

    /**
     * Turns a PUT response into a Stand. The body comes from the error stream for codes of 400 and
     * above. Offset is taken only when the key exists, so an offset of 0 stays distinct from no
     * offset, and an empty sha256 becomes null. The decision itself is left to
     * Uebertragung.deuten.
     */
    @Throws(IOException::class)
    private fun stand(c: HttpURLConnection, soll: String, gesamt: Long): Uebertragung.Stand {
        val code = c.responseCode
        val antwort = runCatching { (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() }.getOrNull()
        val j = antwort?.let { runCatching { JSONObject(it) }.getOrNull() }
        val offset = if (j != null && j.has("offset")) j.optLong("offset") else null
        val sha = j?.optString("sha256")?.takeIf { it.isNotEmpty() }
        return Uebertragung.deuten(code, sha, offset, soll, gesamt)
    }

    /**
     * Resumable upload. weiter is checked before each part, and fortschritt receives bytes
     * acknowledged by the receiver and the total.
     */
    fun hochladen(f: File, ziel: String, kennung: String,
                  weiter: () -> Boolean = { true },
                  log: (String) -> Unit = {},
                  fortschritt: (Long, Long) -> Unit = { _, _ -> }) {
        // The hash and length are fixed here and sent with every request, so f must not change
        // during the upload.
        val soll = sha256(f)
        val gesamt = f.length()
        fun mb(b: Long) = "%.1f MB".format(b / 1e6)
        log("${Uebertragung.host(ziel)}: frage Stand ab (${mb(gesamt)})")

        // Abfrage: der Server sagt ab wo angekommen ist, oder ob die Datei schon vollständig da ist.
        var s = verbindung(ziel, kennung, soll, 0, Uebertragung.abfrageBereich(gesamt)).let { c ->
            try { c.outputStream.close(); stand(c, soll, gesamt) } finally { c.disconnect() }
        }
        log("${Uebertragung.host(ziel)}: Antwort ${when (val z = s) {
            Uebertragung.Stand.Fertig -> "schon vollständig da"
            is Uebertragung.Stand.Weiter -> "weiter ab ${mb(z.ab)}"
            Uebertragung.Stand.Unbekannt -> "Server ohne Fortsetzen, schicke ganze Datei"
            is Uebertragung.Stand.Fehler -> "Fehler ${z.text}" }}")

        // Unbekannt switches to the whole-file upload only after the probe. Inside the loop the
        // same state aborts.
        if (s == Uebertragung.Stand.Unbekannt) {
            hochladenGanz(f, ziel, kennung, soll)
            log("${Uebertragung.host(ziel)}: ganze Datei angekommen")
            return
        }

        // Starting at -1 makes the first Weiter always log.
        var bislang = -1L
        var ohneFortschritt = 0
        RandomAccessFile(f, "r").use { rf ->
            while (true) {
                when (val z = s) {
                    Uebertragung.Stand.Fertig -> {
                        fortschritt(gesamt, gesamt)
                        log("${Uebertragung.host(ziel)}: fertig, Prüfsumme gleich")
                        return
                    }
                    is Uebertragung.Stand.Fehler -> throw IOException(z.text)
                    Uebertragung.Stand.Unbekannt -> throw IOException("Empfang kennt das Fortsetzen nicht mehr")
                    is Uebertragung.Stand.Weiter -> {
                        fortschritt(z.ab, gesamt)
                        // Logs once per 50 MB band. For example, ab = 120,000,000 gives band 2,
                        // and nothing is logged again until ab reaches 150,000,000.
                        if (z.ab / (50 * 1_000_000) != bislang) {
                            bislang = z.ab / (50 * 1_000_000)
                            log("${Uebertragung.host(ziel)}: ${mb(z.ab)} von ${mb(gesamt)} drüben")
                        }
                        if (!weiter()) throw IOException("Lauf beendet bei ${z.ab} von $gesamt Bytes")
                        // Guards against computing a part that starts at or beyond the end of the
                        // file.
                        if (z.ab >= gesamt) throw IOException("Empfang meldet vollständig, aber nicht fertig")
                        val (bereich, laenge) = Uebertragung.teilBereich(z.ab, gesamt)
                        // Die Antwort auf jedes Teil liefert den neuen Stand des Empfängers.
                        s = verbindung(ziel, kennung, soll, laenge, bereich).let { c ->
                            try {
                                // Positions the file at the receiver's offset so the part
                                // continues exactly where the receiver stopped.
                                rf.seek(z.ab)
                                c.outputStream.use { aus ->
                                    val puffer = ByteArray(1 shl 16)
                                    var rest = laenge
                                    while (rest > 0) {
                                        // Reads at most 64 KiB and never more than the remaining
                                        // part length, so exactly laenge bytes are written.
                                        val n = rf.read(puffer, 0, minOf(puffer.size.toLong(), rest).toInt())
                                        if (n < 0) throw IOException("Datei kürzer als erwartet")
                                        aus.write(puffer, 0, n); rest -= n
                                    }
                                }
                                stand(c, soll, gesamt)
                            } finally { c.disconnect() }
                        }
                        // Meldet der Empfang dreimal in Folge keinen Fortschritt, wird abgebrochen.
                        val neu = (s as? Uebertragung.Stand.Weiter)?.ab
                        // A Weiter whose offset did not grow counts as a stall, while any other
                        // state or any advance resets the count. Offsets 10, 10, 10, 10 after a
                        // part at 10 reach three stalls and abort.
                        if (neu != null && neu <= z.ab) ohneFortschritt++
                        else ohneFortschritt = 0
                        if (ohneFortschritt >= 3) throw IOException("kein Fortschritt bei ${z.ab} Bytes")
                    }
                }
            }
        }
    }

    /**
     * Sends the whole file in one PUT without Content-Range. It accepts only 200 or 201 and then
     * requires the returned sha256 to equal soll. A missing key gives an empty string, which fails
     * the check.
     */
    @Throws(IOException::class, JSONException::class)
    private fun hochladenGanz(f: File, ziel: String, kennung: String, soll: String) {
        verbindung(ziel, kennung, soll, f.length(), null).let { c ->
            try {
                // Streams the file in 64 KiB chunks, matching the fixed length set from
                // f.length().
                c.outputStream.use { aus -> f.inputStream().use { it.copyTo(aus, 1 shl 16) } }
                val code = c.responseCode
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED)
                    throw IOException("HTTP $code")
                val ist = JSONObject(c.inputStream.bufferedReader().readText()).optString("sha256")
                if (ist != soll) throw IOException("Prüfsumme weicht ab")
            } finally { c.disconnect() }
        }
    }
}
