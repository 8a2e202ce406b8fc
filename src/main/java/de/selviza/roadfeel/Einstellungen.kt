/*
 * Keeps all app settings in one private SharedPreferences file named roadfeel, each behind a typed
 * getter and setter pair. Lists keyed by Bluetooth address are stored as string sets of
 * "ADDRESS|value" entries; their setters drop any entry for the same address, ignoring case, and
 * add it back uppercased. Upload status and log are written to the file and also pushed into
 * StateFlows, but only by their setters. Most writes use apply and return before reaching disk;
 * the contribution id uses commit.
 */
package de.selviza.roadfeel

import android.content.Context
import android.content.SharedPreferences
import de.selviza.roadfeel.core.Fahrten
import de.selviza.roadfeel.core.Messrate
import de.selviza.roadfeel.core.Privatzone
import de.selviza.roadfeel.core.Profil
import de.selviza.roadfeel.core.Profile
import de.selviza.roadfeel.core.Teilnahme
import de.selviza.roadfeel.core.Uebertragung
import de.selviza.roadfeel.core.Zielwahl
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Preferences der App (explizite Key-Namen).
 */
object Einstellungen {
    // Upload-Status und Protokoll als StateFlow, damit die Oberfläche nach einem Upload neu rendert.
    private val _uploadStatus = MutableStateFlow<String?>(null)
    /**
     * These flows start as null in every process, so readers should fall back to uploadStatus(ctx)
     * and uploadProtokoll(ctx) until the first write.
     */
    val uploadStatusFluss: StateFlow<String?> = _uploadStatus
    private val _uploadProtokoll = MutableStateFlow<List<String>?>(null)
    val uploadProtokollFluss: StateFlow<List<String>?> = _uploadProtokoll

    /**
     * Every accessor reopens the file by name instead of caching it, so any Context reads and
     * writes the same stored values.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("roadfeel", Context.MODE_PRIVATE)

    /** Gespeicherte Geräte – "adresse|name", damit die Liste ohne erneute Suche spricht. */
    private fun geraeteRoh(ctx: Context): Set<String> = prefs(ctx).getStringSet("auto_geraete", emptySet()).orEmpty().toSet()

    /**
     * Returns only the address part of each entry, e.g. "AA:BB:CC:DD:EE:FF|Helmet" gives
     * "AA:BB:CC:DD:EE:FF", uppercased as setAutoGeraet stored it.
     */
    fun autoGeraete(ctx: Context): Set<String> = geraeteRoh(ctx).map { it.substringBefore('|') }.toSet()

    /**
     * Matches the address ignoring case and returns everything after the first '|', so a name may
     * itself contain '|'; a null or unknown address yields null.
     */
    fun geraetName(ctx: Context, adresse: String?): String? =
        geraeteRoh(ctx).firstOrNull { it.substringBefore('|').equals(adresse, true) }?.substringAfter('|')

    fun setAutoGeraet(ctx: Context, adresse: String, name: String, an: Boolean) {
        // Removing the old entry first means renaming or re-adding a device never leaves two
        // entries for one address; with an false the device is simply dropped.
        val ohne = geraeteRoh(ctx).filter { !it.substringBefore('|').equals(adresse, true) }.toSet()
        prefs(ctx).edit().putStringSet("auto_geraete", if (an) ohne + (adresse.uppercase() + "|" + name) else ohne).apply()
    }

    /** Markiert, dass der aktuelle Dienstlauf automatisch gestartet wurde. */
    fun autoGestartet(ctx: Context) = prefs(ctx).getBoolean("auto_gestartet", false)
    fun setAutoGestartet(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("auto_gestartet", v).apply()

    /**
     * Fahrzeuge als Profil – mehrere möglich.
     * Alt-Daten aus den früheren Einzelfeldern einmalig übernehmen.
     */
    fun profile(ctx: Context): List<Profil> {
        val p = prefs(ctx)
        // A stored non-empty list wins; the legacy single fields are read only when it is missing
        // or decodes to nothing.
        val liste = Profile.dekodieren(p.getString("profile", null))
        if (!liste.isNullOrEmpty()) return liste
        val erstes = Profile.ausAlt(
            p.getString("motorrad", "") ?: "",
            p.getString("feder_vorne", "") ?: "",
            p.getString("feder_hinten", "") ?: "",
            p.getString("halterung", null),
        )
        // Saving the converted profile makes the next call take the decode path, so the conversion
        // runs once; the legacy keys stay untouched.
        setProfile(ctx, listOf(erstes))
        return listOf(erstes)
    }

    fun setProfile(ctx: Context, liste: List<Profil>) =
        prefs(ctx).edit().putString("profile", Profile.kodieren(liste.map {
            // Name and both spring fields are trimmed before encoding; other fields are stored as
            // given.
            it.copy(name = it.name.trim(), federVorne = it.federVorne.trim(), federHinten = it.federHinten.trim())
        })).apply()

    /** Welches Profil die nächste Aufnahme mitnimmt. */
    fun aktivesProfil(ctx: Context) = prefs(ctx).getString("profil_aktiv", null)
    fun setAktivesProfil(ctx: Context, id: String) = prefs(ctx).edit().putString("profil_aktiv", id).apply()

    /** Gekoppeltes Gerät → sein Profil, damit der Dienst ohne UI wissen kann, welches gilt. */
    fun geraeteProfile(ctx: Context): Map<String, String> =
        prefs(ctx).getStringSet("geraet_profil", emptySet()).orEmpty()
            .associate { it.substringBefore('|') to it.substringAfter('|') }

    fun setGeraetProfil(ctx: Context, adresse: String, id: String) {
        // Same replace-by-address rule as setAutoGeraet, with the key stored uppercased, so each
        // address maps to one profile id.
        val rest = geraeteProfile(ctx).filterKeys { !it.equals(adresse, true) }
        prefs(ctx).edit().putStringSet("geraet_profil", (rest + (adresse.uppercase() to id)).map { "${it.key}|${it.value}" }.toSet()).apply()
    }

    /** Das Profil, mit dem die *laufende* Aufnahme begann. */
    fun laufendesProfil(ctx: Context) = prefs(ctx).getString("profil_laufend", null)
    fun setLaufendesProfil(ctx: Context, id: String) = prefs(ctx).edit().putString("profil_laufend", id).apply()

    /** Private Startzone, oder null. */
    fun privatzone(ctx: Context): Privatzone? {
        val p = prefs(ctx)
        // A zone exists only when both coordinates are stored and parse as numbers; the radius
        // falls back to Privatzone.STANDARD_RADIUS_M.
        val lat = p.getString("zone_lat", null)?.toDoubleOrNull() ?: return null
        val lon = p.getString("zone_lon", null)?.toDoubleOrNull() ?: return null
        return Privatzone(lat, lon, p.getFloat("zone_radius", Privatzone.STANDARD_RADIUS_M.toFloat()).toDouble())
    }

    /**
     * A null coordinate makes putString remove that key, so privatzone then returns null; the
     * radius stays stored.
     */
    fun setPrivatzone(ctx: Context, lat: Double?, lon: Double?) =
        prefs(ctx).edit().putString("zone_lat", lat?.toString()).putString("zone_lon", lon?.toString()).apply()

    fun zoneRadius(ctx: Context): Float = prefs(ctx).getFloat("zone_radius", Privatzone.STANDARD_RADIUS_M.toFloat())
    fun setZoneRadius(ctx: Context, m: Float) = prefs(ctx).edit().putFloat("zone_radius", m).apply()

    /** Erstkontakt-Assistent abgeschlossen? */
    fun assistentDurch(ctx: Context) = prefs(ctx).getBoolean("assistent_durch", false)
    fun setAssistentDurch(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("assistent_durch", v).apply()

    /** Gewählte Messrate der Aufnahme. */
    fun messrate(ctx: Context) = Messrate.von(prefs(ctx).getString("messrate", null))
    fun setMessrate(ctx: Context, r: Messrate) = prefs(ctx).edit().putString("messrate", r.name).apply()

    fun zielwahl(ctx: Context) = Zielwahl.von(prefs(ctx).getString("zielwahl", null))
    fun setZielwahl(ctx: Context, w: Zielwahl) = prefs(ctx).edit().putString("zielwahl", w.name).apply()

    /** Eigene Ziel-Adresse für die Übertragung. */
    fun eigenesZiel(ctx: Context) = prefs(ctx).getString("eigenes_ziel", "") ?: ""
    fun setEigenesZiel(ctx: Context, url: String) = prefs(ctx).edit().putString("eigenes_ziel", url.trim()).apply()

    fun nurWlan(ctx: Context) = prefs(ctx).getBoolean("nur_wlan", true)
    fun setNurWlan(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("nur_wlan", v).apply()

    /** Stabile Beitragskennung, beim ersten Zugriff erzeugt. */
    @Synchronized
    fun kennung(ctx: Context): String {
        val p = prefs(ctx)
        // The object lock keeps two first-time callers from each creating and storing a different
        // id; commit writes synchronously, so the id is on disk before it is returned.
        var k = p.getString("kennung", null)
        if (k == null) {
            k = Teilnahme.neueKennung()
            p.edit().putString("kennung", k).commit()
        }
        return k
    }

    /** Kennung zurücksetzen – trennt frühere von kommenden Beiträgen. */
    @Synchronized
    fun neueKennung(ctx: Context): String {
        val k = Teilnahme.neueKennung()
        prefs(ctx).edit().putString("kennung", k).commit()
        return k
    }

    fun zugestimmt(ctx: Context) = prefs(ctx).getBoolean("zugestimmt", true)
    fun setZugestimmt(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("zugestimmt", v).apply()

    /** Erstkontakt-Hinweis gelesen? Einmalig, nicht bei jedem Start. */
    fun hinweisGesehen(ctx: Context) = prefs(ctx).getBoolean("hinweis_gesehen", false)
    fun setHinweisGesehen(ctx: Context) = prefs(ctx).edit().putBoolean("hinweis_gesehen", true).apply()

    /** Warum gerade *nichts* übertragen wird. */
    fun uploadSperre(ctx: Context): String? =
        Teilnahme.sperre(zugestimmt(ctx), privatzone(ctx) != null)

    /** Schon übertragene Sitzungen (lokale Namen) – verhindert Doppelzählung. */
    fun hochgeladen(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("hochgeladen", emptySet()).orEmpty().toSet()

    /**
     * Replaces the whole stored set, so callers pass every name, earlier ones included.
     */
    fun setHochgeladen(ctx: Context, namen: Set<String>) =
        prefs(ctx).edit().putStringSet("hochgeladen", namen).apply()

    /** Sichtbarer Klartext des letzten Versuchs – damit ein Fehler nie lautlos bleibt. */
    fun uploadStatus(ctx: Context): String =
        prefs(ctx).getString("upload_status", "Noch nichts übertragen.") ?: ""

    /** Protokoll der Übertragungen – nachlesbar, nicht nur die eine Zeile oben. */
    fun uploadProtokoll(ctx: Context): List<String> =
        prefs(ctx).getString("upload_protokoll", "")!!.split('\n').filter { it.isNotBlank() }

    @Synchronized
    fun protokoll(ctx: Context, text: String) {
        val zeit = ZonedDateTime.now(Fahrten.BERLIN).format(DateTimeFormatter.ofPattern("dd.MM. HH:mm:ss"))
        // Uebertragung.protokoll builds the new list from the stored lines plus this timestamped
        // entry; the read and write run under the object lock, so concurrent calls in this process
        // do not lose each other's lines.
        val liste = Uebertragung.protokoll(uploadProtokoll(ctx), "$zeit $text")
        prefs(ctx).edit().putString("upload_protokoll", liste.joinToString("\n")).apply()
        // The flow receives the same list that was just stored, so the UI matches the file without
        // rereading it.
        _uploadProtokoll.value = liste
    }

    fun setUploadStatus(ctx: Context, text: String) {
        // The status line gets a minute-precision Berlin time, giving "dd.MM. HH:mm: text", while
        // log entries carry seconds.
        val zeit = ZonedDateTime.now(Fahrten.BERLIN).format(DateTimeFormatter.ofPattern("dd.MM. HH:mm"))
        prefs(ctx).edit().putString("upload_status", "$zeit: $text").apply()
        _uploadStatus.value = "$zeit: $text"
    }
}
