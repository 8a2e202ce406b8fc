package de.selviza.roadfeel.core

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Dateinamen der Fahrtaufnahmen: `fahrt-YYYY-MM-DD_HH-mm-ss.csv.gz`. Reines Kotlin ohne Android.
 */
object Fahrten {

    val BERLIN: ZoneId = ZoneId.of("Europe/Berlin")

    /**
     * Seconds only, so nameFor drops fractions and two starts within the same second get the same
     * name.
     */
    private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")
    /**
     * Anchored at both ends, so only the exact nameFor shape parses, and sortiert drops every
     * other name.
     */
    private val NAME = Regex("^fahrt-(\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2})\\.csv\\.gz$")

    /** Dateiname für eine Aufnahme, die (wallclock) [start] begonnen hat. */
    fun nameFor(start: LocalDateTime): String = "fahrt-" + start.format(FORMAT) + ".csv.gz"

    /** Startzeit (Wall-Clock) aus einem Fahrtnamen, sonst null. */
    fun startOf(name: String): LocalDateTime? =
        NAME.matchEntire(name)?.let { LocalDateTime.parse(it.groupValues[1], FORMAT) }

    /** Nur gültige Fahrtnamen behalten, NEUESTE ZUERST — unabhängig von der Eingabereihenfolge. */
    fun sortiert(names: List<String>): List<String> =
        names.filter { startOf(it) != null }.sortedByDescending { startOf(it) }
}
