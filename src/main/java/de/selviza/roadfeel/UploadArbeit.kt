/*
 * Runs as a WorkManager job that uploads recorded trips that are not yet marked as uploaded. The
 * companion's mutex lets only one run work at a time. Each open trip is turned by Upload.anonym
 * into an outbox file. That file is then offered to each target base in order until one accepts
 * it. Each success is stored at once in the persisted uploaded set, and the outbox file is
 * deleted. At the end, old uploaded trips are removed, and the status text and Result are set.
 */
package de.selviza.roadfeel

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import de.selviza.roadfeel.core.Fahrten
import de.selviza.roadfeel.core.Uebertragung
import java.io.File
import java.io.IOException
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Überträgt offene Fahrten anonymisiert an die gewählten Ziele; das erste erreichbare Ziel erhält die Fahrt. */
class UploadArbeit(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * tryLock does not wait: if another run holds the lock, this run asks WorkManager for a retry.
     * The finally block unlocks even when arbeiten throws.
     */
    override suspend fun doWork(): Result {
        if (!lauf.tryLock()) {
            Einstellungen.setUploadStatus(applicationContext, "Übertragung läuft bereits.")
            Einstellungen.protokoll(applicationContext, "zweiter Lauf: läuft bereits, später erneut")
            return Result.retry() // zweiter Lauf gleichzeitig, später erneut
        }
        return try { arbeiten() } finally { lauf.unlock() }
    }

    /**
     * Runs on the IO dispatcher because it lists, converts and deletes files and uploads them.
     */
    private suspend fun arbeiten(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val basen = Uebertragung.ziele(Einstellungen.zielwahl(ctx), Einstellungen.eigenesZiel(ctx))
        if (basen.isEmpty()) return@withContext Result.success() // kein Ziel, nichts zu tun
        val ordner = AufnahmeDienst.ordner(ctx)
        val namen = ordner.list()?.toList().orEmpty()
        // The file being recorded counts only while the recording service runs; it is passed on so
        // it is not treated as open.
        val laufend = if (AufnahmeDienst.laeuft.value) AufnahmeDienst.live.value.datei else null
        // This is a mutable copy, so each success can be added and saved at once.
        val hoch = Einstellungen.hochgeladen(ctx).toMutableSet()
        val offen = Uebertragung.offen(namen, hoch, laufend)
        val log: (String) -> Unit = { Einstellungen.protokoll(ctx, it) }
        log("Start 0.6.16: ${offen.size} offen, Ziel ${Einstellungen.zielwahl(ctx).name}, WLAN ${if (Upload.imWlan(ctx)) "ja" else "nein"}, nur WLAN ${if (Einstellungen.nurWlan(ctx)) "an" else "aus"}")

        // A pause reason ends the run with success rather than retry. The status is changed only
        // if something is open.
        Einstellungen.uploadSperre(ctx)?.let { sperre ->
            log("pausiert: $sperre")
            if (offen.isNotEmpty()) Einstellungen.setUploadStatus(ctx, "Übertragung pausiert: $sperre.")
            return@withContext Result.success()
        }

        val kennung = Einstellungen.kennung(ctx)
        // Liegengebliebenes im Ausgang abräumen, das nicht mehr gebraucht wird.
        val ausgang = Upload.ausgang(ctx)
        // Outbox cleanup runs before the Wi-Fi check, so a run that has to wait still removes
        // leftovers.
        for (name in Uebertragung.ausgangWeg(ausgang.list()?.toList().orEmpty(), offen, kennung)) File(ausgang, name).delete()
        File(ctx.cacheDir, "anonym").deleteRecursively() // alte Entwürfe abräumen

        // Nur-WLAN: ohne WLAN gar nicht erst anfangen.
        if (offen.isNotEmpty() && Einstellungen.nurWlan(ctx) && !Upload.imWlan(ctx)) {
            Einstellungen.setUploadStatus(ctx, "${offen.size} Fahrt(en) warten auf WLAN.")
            log("kein WLAN, warte")
            return@withContext Result.retry()
        }

        var ok = 0
        var fehler: String? = null
        for ((i, id) in offen.withIndex()) {
            // Stopping is checked between trips. It is also passed to hochladen as the go-on test.
            if (isStopped) break
            runCatching {
                val datei = File(ausgang, Uebertragung.ausgangName(kennung, id))
                // An outbox file that survived cleanup is reused, so a trip whose earlier upload
                // failed is not converted again.
                if (!datei.exists()) {
                    // Die Anonymisierung einer vollen Fahrt dauert, das braucht eine sichtbare Meldung.
                    Einstellungen.setUploadStatus(ctx, "Fahrt ${i + 1} von ${offen.size} wird vorbereitet (${File(ordner, id).length() / 1_000_000} MB, das dauert etwas) …")
                    // Conversion writes to a ".neu" file that is then renamed. The outbox name
                    // therefore exists only for a finished file, and a failed rename fails this
                    // trip.
                    val tmp = File(ausgang, "${datei.name}.neu")
                    val t0 = System.currentTimeMillis()
                    log("Fahrt ${i + 1}: anonymisiere (${File(ordner, id).length() / 1_000_000} MB)")
                    Upload.anonym(File(ordner, id), tmp, kennung)
                    if (!tmp.renameTo(datei)) throw IOException("Ausgang nicht beschreibbar")
                    log("Fahrt ${i + 1}: anonyme Fassung ${datei.length() / 1_000_000} MB in ${(System.currentTimeMillis() - t0) / 1000} s")
                }
                // Reihum probieren, der erste erfolgreiche Empfänger erhält die Fahrt.
                var letzterFehler: Throwable? = null
                var geschafft = false
                // The order of the bases sets priority; the first success stops the loop.
                for (basis in basen) {
                    val versuch = runCatching {
                        Upload.hochladen(datei, Uebertragung.ziel(basis, id), kennung, { !isStopped }, log) { ist, gesamt ->
                            Einstellungen.setUploadStatus(ctx, "Fahrt ${i + 1} von ${offen.size}: ${ist / 1_000_000} von ${gesamt / 1_000_000} MB übertragen.")
                        }
                    }
                    versuch.exceptionOrNull()?.let {
                        letzterFehler = it
                        log("${Uebertragung.host(basis)}: ${it.javaClass.simpleName}: ${it.message}")
                    }
                    if (versuch.isSuccess) {
                        geschafft = true
                        break
                    }
                }
                // If every base failed, the last error is thrown, so the whole trip counts as
                // failed.
                if (!geschafft) throw letzterFehler ?: IOException("kein Ziel")
                datei.delete() // erst nach erfolgreichem Durchlauf, nie davor
            }.onSuccess { ok++; hoch += id; Einstellungen.setHochgeladen(ctx, hoch) } // sofort merken, ein Abbruch verliert nie den Stand
                .onFailure { if (fehler == null) fehler = "${it.javaClass.simpleName}: ${it.message}" }
        }

        // Alte übertragene Fahrten löschen und aus der Liste des Übertragenen nehmen.
        val weg = Uebertragung.zuLoeschen(namen, hoch, LocalDate.now(Fahrten.BERLIN))
        for (name in weg) File(ordner, name).delete()
        // Deleted names leave the set; the set already holds this run's successes.
        if (weg.isNotEmpty()) Einstellungen.setHochgeladen(ctx, hoch - weg.toSet())

        log(when {
            isStopped -> "Lauf vom System beendet, geht später weiter"
            else -> "Ende: $ok übertragen, ${offen.size - ok} offen"
        })
        Einstellungen.setUploadStatus(ctx, when {
            // An error takes priority. "Alles übertragen." is also shown when nothing was open.
            fehler != null -> "$ok übertragen, ${offen.size - ok} offen. Fehler: $fehler"
            offen.isEmpty() -> "Alles übertragen."
            else -> "$ok Fahrt(en) übertragen."
        })
        if (fehler != null) Result.retry() else Result.success() // bei Fehler später erneut
    }

    /**
     * Because it sits in the companion, the mutex is shared by every worker instance in the
     * process.
     */
    companion object {
        /** Verhindert, dass zwei Läufe gleichzeitig übertragen. */
        val lauf = Mutex()
    }
}
