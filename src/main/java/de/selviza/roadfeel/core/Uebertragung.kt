package de.selviza.roadfeel.core

import java.time.LocalDate

/**
 * Das Protokoll der Übertragung, reine Entscheidungen ohne Netz und ohne Android.
 */
object Uebertragung {
    /** Nach so vielen Tagen duerfen hochgeladene Fahrten lokal geloescht werden. */
    const val AUFBEWAHRUNG_TAGE = 30

    /** Hoechstzahl der Protokollzeilen. */
    const val PROTOKOLL_ZEILEN = 60

    /** Noch nicht hochgeladene Fahrten, neueste zuerst, ohne die gerade laufende. */
    fun offen(namen: List<String>, hochgeladen: Set<String>, laufend: String?): List<String> =
        Fahrten.sortiert(namen).filter { it !in hochgeladen && it != laufend }

    /** Hochgeladene Fahrten, deren Start aelter als [tage] Tage vor [heute] ist. */
    fun zuLoeschen(
        namen: List<String>,
        hochgeladen: Set<String>,
        heute: LocalDate,
        tage: Int = AUFBEWAHRUNG_TAGE,
    ): List<String> = namen.filter {
        it in hochgeladen &&
            (Fahrten.startOf(it)?.toLocalDate()?.isBefore(heute.minusDays(tage.toLong())) ?: false)
    }

    /**
     * Name des Ausgangs: die ersten acht Zeichen der Kennung, ein Bindestrich, der Fahrtname.
     */
    fun ausgangName(kennung: String, fahrt: String) =
        "${kennung.take(8)}-$fahrt"

    /**
     * Die neuesten Eintraege voran, Anzahl gedeckelt. Zeilenumbrueche werden zu Leerzeichen.
     */
    fun protokoll(alt: List<String>, zeile: String, max: Int = PROTOKOLL_ZEILEN): List<String> =
        (listOf(zeile.replace('\n', ' ').trim()) + alt).take(max)

    /**
     * Ob eine noch laufende Vorgaenger-Arbeit behalten oder ersetzt wird.
     */
    fun planPolitik(laeuft: Boolean) = if (laeuft) Plan.BEHALTEN else Plan.ERSETZEN

    /**
     * Die vorhandenen Ausgaenge, die zu keiner offenen Fahrt gehoeren.
     */
    fun ausgangWeg(vorhanden: List<String>, offen: List<String>, kennung: String): List<String> {
        val behalten = offen.map { ausgangName(kennung, it) }.toSet()
        return vorhanden.filterNot { it in behalten }
    }

    /** Umgang mit einer noch laufenden Arbeit: behalten oder ersetzen. */
    enum class Plan { BEHALTEN, ERSETZEN }

    /**
     * Groesse eines Upload-Stuecks: 8 MiB.
     */
    const val TEIL_BYTES = 8L * 1024 * 1024

    /** Der Host einer URL, ohne Schema und Pfad. */
    fun host(url: String) = url.substringAfter("://").substringBefore('/')

    /**
     * Deutet die Antwort des Servers auf ein Stueck: fertig (bei passender Pruefsumme),
     * weiter ab dem gemeldeten Offset, unbekannt oder Fehler.
     */
    fun deuten(code: Int, sha256: String?, offset: Long?, soll: String, gesamt: Long): Stand = when {
        code == 200 || code == 201 ->
            if (sha256 == soll) Stand.Fertig else Stand.Fehler("Prüfsumme weicht ab")
        (code == 202 || code == 409) && offset != null && offset in 0..gesamt -> Stand.Weiter(offset)
        code == 400 && offset == null -> Stand.Unbekannt
        code == 409 -> Stand.Fehler("anderer Inhalt unter diesem Namen")
        else -> Stand.Fehler("HTTP $code")
    }

    sealed interface Stand {
        /** Der nächste Offset, den der Server verlangt. */
        data class Weiter(val ab: Long) : Stand

        /** Der Server meldet keinen Stand (400 ohne Offset). */
        data object Unbekannt : Stand

        data object Fertig : Stand

        data class Fehler(val text: String) : Stand
    }

    /**
     * Frage vor dem ersten Stueck: wie weit hat der Server diese Datei schon?
     */
    fun abfrageBereich(gesamt: Long) = "bytes */$gesamt"

    /**
     * Die naechsten Bytes ab [von]: Kopfzeile und die Laenge dessen, was zu lesen
     * ist. Der Bereich reicht nicht weiter als die Datei.
     */
    fun teilBereich(von: Long, gesamt: Long, teil: Long = TEIL_BYTES): Pair<String, Long> {
        require(von in 0 until gesamt) { "$von außerhalb 0..${gesamt - 1}" }
        val n = minOf(teil, gesamt - von)
        return "bytes $von-${von + n - 1}/$gesamt" to n
    }

    /** Upload-Adresse einer Fahrt und Adresse zum Loeschen der Kennung. */
    fun ziel(basis: String, name: String) = basis.trim().trimEnd('/') + "/fahrten/" + name
    fun loeschZiel(basis: String) = basis.trim().trimEnd('/') + "/kennung"

    // -- die Ziele -----------------------------------------------------------

    /**
     * Die zwei Adressen, die es im Fall "Automatisch" zu versuchen gibt, in dieser
     * Reihenfolge: erst das Heimnetz, dann extern.
     */
    const val ZIEL_HEIM = "http://192.168.1.175:8104"
    const val ZIEL_EXTERN = "https://server.example"

    /** @param eigene Adresse, wie der Nutzer sie eintrug. */
    fun ziele(wahl: Zielwahl, eigene: String): List<String> = when (wahl) {
        Zielwahl.AUTO -> listOf(ZIEL_HEIM, ZIEL_EXTERN)
        Zielwahl.HEIM -> listOf(ZIEL_HEIM)
        Zielwahl.EXTERN -> listOf(ZIEL_EXTERN)
        Zielwahl.EIGENE -> listOfNotNull(eigene.trim().takeIf { eigeneGueltig(it) })
    }

    /** Geprueft wird hier die Form, nicht ob dort wirklich ein Server ist. */
    fun eigeneGueltig(url: String): Boolean {
        val s = url.trim()
        return (s.startsWith("http://", true) || s.startsWith("https://", true)) &&
            s.substringAfter("://").isNotBlank()
    }
}
