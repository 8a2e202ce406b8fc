package de.selviza.roadfeel.core

/**
 * Mehrere Fahrzeugprofile: Kodierung als Text und Auswahl des Profils
 * für einen Start.
 */
object Profile {
    private const val FELD = '\t'
    private const val SATZ = '\n'

    /**
     * Ein Motorrad-Profil aus den einzelnen alten Einstellungen.
     */
    fun ausAlt(motorrad: String, vorne: String, hinten: String, halterung: String?) =
        Profil(
            "1",
            Art.MOTORRAD,
            motorrad, vorne, hinten,
            // Fehlende oder unbekannte Halterung: die erste der Art.
            halterung?.takeIf { it in Art.MOTORRAD.halterungen }
                ?: Art.MOTORRAD.halterungen.first(),
        )

    /**
     * Ordnet jedes gewählte Gerät der ID des Profils zu, mit dem es
     * starten würde.
     */
    fun geraeteJeProfil(
        liste: List<Profil>,
        aktiv: String?,
        gewaehlt: Set<String>,
        zuordnung: Map<String, String>,
    ): Map<String, List<String>> {
        val je = linkedMapOf<String, MutableList<String>>()
        for (geraet in gewaehlt.sorted()) {
            val zu = fuerStart(liste, aktiv, geraet, zuordnung).id
            je.getOrPut(zu) { mutableListOf() }.add(geraet)
        }
        return je
    }

    /** Die nächste freie numerische ID. */
    fun neueId(liste: List<Profil>): String =
        ((liste.mapNotNull { it.id.toIntOrNull() }.maxOrNull() ?: 0) + 1).toString()

    // Felder: ID, Art, Name, Federweg vorne, Federweg hinten, Halterung, Bauart
    fun kodieren(liste: List<Profil>): String = liste.joinToString("\n") { p ->
        listOf(
            p.id,
            p.art.kopf,
            p.name,
            p.federVorne,
            p.federHinten,
            p.halterung,
            p.bauart?.kopf ?: "",
        ).joinToString("\t") { it.replace(FELD, ' ').replace(SATZ, ' ').replace('\r', ' ') }
    }

    /**
     * Eine Halterung, die die Art nicht kennt, wird durch die erste der
     * Art ersetzt; eine unpassende Bauart fällt weg. Zeilen ohne ID oder
     * mit zu wenigen Feldern werden übersprungen, doppelte IDs auch.
     */
    fun dekodieren(text: String?): List<Profil> =
        (text ?: "").split(SATZ).mapNotNull { satz ->
            val f = satz.split(FELD)
            if (f.size >= 6 && !f[0].isBlank()) {
                val art = Art.von(f[1])
                Profil(
                    id = f[0],
                    art = art,
                    name = f[2],
                    federVorne = f[3],
                    federHinten = f[4],
                    halterung = f[5].takeIf { it in art.halterungen } ?: art.halterungen.first(),
                    bauart = Bauart.von(art, f.getOrNull(6)),
                )
            } else null
        }.distinctBy { it.id }

    /**
     * Profil für einen Start: zuerst das Profil des Neustarts, dann das
     * dem Gerät zugeordnete, dann das aktive; sonst das erste der Liste.
     */
    fun fuerStart(
        liste: List<Profil>,
        aktiv: String?,
        geraet: String?,
        zuordnung: Map<String, String>,
        neustartMit: String? = null,
    ): Profil {
        val zugeordnet = geraet?.let { d ->
            zuordnung.entries.firstOrNull { it.key.equals(d, ignoreCase = true) }?.value
        }
        for (id in listOfNotNull(neustartMit, zugeordnet, aktiv)) {
            liste.firstOrNull { it.id == id }?.let { return it }
        }
        return liste.first()
    }
}
