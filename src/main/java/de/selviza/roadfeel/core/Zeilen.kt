package de.selviza.roadfeel.core

/**
 * Die Zeilen einer Fahrtdatei: Kommentare (`# …`), Messwerte (`a`/`g`), GPS-Punkte (`gps`) und
 * Ereignisse (`e`), Felder durch Komma getrennt, fehlende Werte als leeres Feld.
 * Reines Kotlin ohne Android.
 */
object Zeilen {
    /** Kennzeichen einer GPS-Zeile; mehr als ein Buchstabe, damit [Kompakt] sie unverändert lässt. */
    const val GPS = "gps"
    const val EREIGNIS = "e"

    fun kommentar(text: String) = "# $text"

    /** Das Fahrzeugprofil im Kopf der Datei. */
    fun profilKopf(p: Profil): List<String> = listOf(
        kommentar("profil ${p.id}: ${p.text()}"),
        kommentar("fahrzeug ${p.art.kopf}, bauart ${p.bauart?.kopf ?: "-"}, federweg_mm ${p.federVorne.ifBlank { "?" }}/${p.federHinten.ifBlank { "?" }}, halterung ${p.halterung}"),
    )

    val SPALTEN = listOf(
        kommentar("spalten a: a,t_ns,x,y,z (Beschleunigung m/s²)"),
        kommentar("spalten g: g,t_ns,x,y,z (Drehrate rad/s)"),
        kommentar("spalten $GPS: $GPS,t_ns,t_utc_ms,lat,lon,hoehe_m,tempo_ms,kurs_grad,genau_m,sats,cn0_dbhz,tempo_genau_ms,hoehe_genau_m"),
        kommentar("spalten $EREIGNIS: $EREIGNIS,t_ns,name,text"),
    )

    fun sensor(typ: Char, tNs: Long, x: Float, y: Float, z: Float) = "$typ,$tNs,$x,$y,$z"

    fun gps(
        tNs: Long, tUtcMs: Long, lat: Double, lon: Double, altM: Double?, speedMs: Float?,
        headingDeg: Float?, accuracyM: Float?, sats: Int?, cn0: Float?, speedAccMs: Float?, altAccM: Float?,
    ): String = listOf(GPS, tNs, tUtcMs, lat, lon, altM, speedMs, headingDeg, accuracyM, sats, cn0, speedAccMs, altAccM)
        .joinToString(",") { it?.toString() ?: "" }

    fun ereignis(tNs: Long, name: String, text: String = "") = "$EREIGNIS,$tNs,$name,$text"

    /** Zahl der Satelliten im Fix und ihr mittleres C/N0 in dB-Hz (null, wenn keiner im Fix ist). */
    fun fixQualitaet(usedInFix: List<Boolean>, cn0: List<Float>): Pair<Int, Float?> {
        val werte = usedInFix.indices.filter { usedInFix[it] }.mapNotNull { cn0.getOrNull(it) }
        return werte.size to (if (werte.isEmpty()) null else werte.average().toFloat())
    }
}
