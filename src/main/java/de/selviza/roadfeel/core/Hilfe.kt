/*
 * Builds the app's help content as data rather than layout: sections hold an ordered list of typed
 * blocks, which are plain paragraphs, numbered setup steps and titled bullet points. abschnitte
 * assembles the full section list on each call, fills the private minute and metre values into the
 * texts, and uses the play flag to choose one of two update instructions. alleTexte reuses that
 * same list and flattens it, together with two standalone texts, into plain strings in reading
 * order. The sealed Block type is what lets alleTexte's when cover every block kind without an
 * else branch.
 */
package de.selviza.roadfeel.core

/**
 * Laiengerechte Bedienungs- und Funktionserklärung.
 */
@Suppress("NonAsciiCharacters")
object Hilfe {

    // Nachlauf nach dem Trennen in Minuten, Kürzung um Start und Ende sowie
    // Privatzone ab Werk in Metern, so wie sie im Text genannt werden.
    private val nachlaufMin: Long = 2L
    /**
     * Only used inside the help texts, interpolated into the sharing section's paragraph about
     * start and end of each trip; changing it changes the wording, nothing else in this file.
     */
    private val kuerzenM = 300
    /**
     * Interpolated into step 5, so with 300 the text reads "ab Werk 300 m".
     */
    private val zoneM = 300

    /**
     * Because the interface is sealed and its three implementations are declared here, the when in
     * alleTexte is exhaustive; adding a new block type makes that when fail to compile until it
     * gets its own branch.
     */
    sealed interface Block
    /** Einfacher Absatz. */
    data class Absatz(val text: String) : Block
    /** Nummerierter Einrichtungs-Schritt. */
    data class Schritt(val nr: Int, val titel: String, val text: String) : Block
    /** Stichpunkt mit Titel und Text. */
    data class Punkt(val titel: String, val text: String) : Block

    /**
     * The order of bloecke is kept as given, and alleTexte emits the blocks in exactly that order
     * after the section title.
     */
    data class Abschnitt(val titel: String, val bloecke: List<Block>)

    /**
     * Not part of alleTexte's output, unlike KERN and NACH_EINRICHTUNG.
     */
    const val TITEL = "So funktioniert RoadFeel"

    /**
     * Like TITEL, this summary line is not collected by alleTexte.
     */
    const val KURZ = "Die Idee, einrichten Schritt für Schritt, Teilen und Datenschutz"

    /**
     * Always the first string returned by alleTexte.
     */
    const val KERN =
        "Einmal einrichten, danach nie wieder etwas tun. Du tust etwas Gutes für " +
            "alle, die Motorrad fahren, und hast später selbst etwas davon."

    /**
     * Declared as a plain val rather than const, though built only from literals; alleTexte
     * returns it second, right after KERN.
     */
    val NACH_EINRICHTUNG =
        "Was hinter RoadFeel steckt und wie alles eingestellt wird, steht unter " +
            "„So funktioniert RoadFeel“ auf der Startseite und in den Einstellungen."

    /**
     * Returns a newly built list on every call, with five sections in fixed order. The play flag
     * only switches the text of the "Neue Version" point in the last section; all other content is
     * identical. Step numbers are passed as literals 1 to 6 and are not derived from list
     * position, so inserting or moving a Schritt means renumbering by hand.
     */
    fun abschnitte(play: Boolean): List<Abschnitt> = listOf(
        Abschnitt(
            "Die Idee",
            listOf(
                Absatz(
                    "Motorrad-Navis wie Kurviger oder Calimoto finden kurvige Strecken. " +
                        "Wie die Straße unter den Rädern ist, wissen sie nicht: Flicken, Bodenwellen " +
                        "und Rollsplitt merkt man erst, wenn man draufsitzt.",
                ),
                Absatz(
                    "RoadFeel sammelt den Straßenzustand gemeinsam: Das Handy misst während der Fahrt, " +
                        "wie stark es rüttelt. Das Ziel ist Straßenqualität als weitere Routenoption " +
                        "in einer Motorrad-Navi, zusätzlich zur Kurvigkeit. Dann könntest du zum Beispiel wählen:",
                ),
                Punkt("Wie ein Babypopo", "nur glatter Asphalt, Kurven ohne Schläge im Lenker."),
                Punkt("Fast Rennstrecke", "griffig, eben, ohne Flicken."),
                Punkt("Egal", "Hauptsache kurvig, der Zustand spielt keine Rolle."),
                Punkt("Schotter willkommen", "für Reiseenduros mit viel Federweg."),
                Absatz(
                    "Eine Reiseenduro mit viel Federweg schluckt Schlaglöcher anders als ein " +
                        "Supersportler. Darum merkt sich RoadFeel zu jeder Fahrt das Fahrzeug und " +
                        "seinen Federweg.",
                ),
                Absatz(
                    "Ehrlich gesagt: Das ist das Ziel, noch nicht der Stand. Eine Zusammenarbeit mit " +
                        "einer Navi-App gibt es bisher nicht, und eine verlässliche Karte braucht viele " +
                        "Fahrten auf vielen Straßen. Jede Fahrt mit RoadFeel ist ein Stück davon.",
                ),
            ),
        ),
        Abschnitt(
            "Einrichten, Schritt für Schritt",
            listOf(
                Schritt(
                    1, "Rechte erlauben",
                    "Beim ersten Start führt die Einrichtung durch alle Rechte. Beim Standort " +
                        "„Genau“ wählen, danach Standort „Immer erlauben“ (App-Einstellungen › " +
                        "Berechtigungen › Standort), damit die Aufnahme auch bei geschlossener App " +
                        "startet. Dazu „Benachrichtigungen“ und „Geräte in der Nähe“ für Bluetooth. " +
                        "Fehlt später etwas, steht es unter „Einstellungen“ › „Rechte“.",
                ),
                Schritt(
                    2, "Akku nicht einschränken",
                    "Sonst beendet Android die Aufnahme unterwegs. Die Einrichtung fragt danach; " +
                        "bei Samsung zusätzlich: Einstellungen › Apps › RoadFeel › Akku › " +
                        "„Nicht eingeschränkt“.",
                ),
                Schritt(
                    3, "Fahrzeug anlegen",
                    "Auf der Startseite „Fahrzeuge & Auto-Start“ › „Fahrzeug hinzufügen“: " +
                        "Motorrad oder Auto, „Bauart“, „Name“, Federweg vorne und hinten in mm " +
                        "(optional, steht im Datenblatt) und „Wo steckt das Handy?“. Mehrere " +
                        "Fahrzeuge gehen, etwa Motorrad und Auto.",
                ),
                Schritt(
                    4, "Auto-Start wählen",
                    "Im selben Fenster unter „Startet automatisch mit“ das Bluetooth-Gerät " +
                        "ankreuzen, das sich beim Losfahren verbindet: dein Intercom oder das " +
                        "Autoradio. Mehrere gehen auch. Dann „Fertig“. Die Liste zeigt nur Geräte, " +
                        "die schon mit dem Handy gekoppelt sind. Ist sie leer, erst in den " +
                        "Android-Einstellungen unter Verbundene Geräte koppeln und das Fahrzeug " +
                        "erneut antippen. Ohne Gerät startet nichts von selbst, dann nur mit " +
                        "„Von Hand starten“.",
                ),
                Schritt(
                    5, "Privatzone setzen",
                    "Die Einrichtung fragt „Wo wohnst du?“: zuhause „Hier wohne ich“ tippen. Um " +
                        "diesen Ort (ab Werk $zoneM m) speichert RoadFeel keine GPS-Punkte. Ändern " +
                        "unter „Einstellungen“ › „Privatzone“. Ohne Privatzone wird nichts übertragen.",
                ),
                Schritt(
                    6, "Losfahren",
                    "Verbindet sich das Gerät, startet die Aufnahme von selbst, auch wenn die App " +
                        "zu ist. Nach dem Trennen läuft sie noch $nachlaufMin Minuten nach; " +
                        "verbindet es sich vorher wieder (Tankstopp), läuft dieselbe Fahrt weiter. " +
                        "Von Hand gestartete Fahrten stoppen nur per Knopf.",
                ),
            ),
        ),
        Abschnitt(
            "Nach der Fahrt",
            listOf(
                Absatz(
                    "Die Fahrt steht unter „Fahrten“. Ist „Straßenzustand teilen“ an, geht sie von " +
                        "selbst an den RoadFeel-Server, ab Werk nur im WLAN. Mobile Daten erlaubst du " +
                        "unter „Einstellungen“ › „Übertragung“ mit dem Schalter „Nur im WLAN“; die " +
                        "Dateien können groß sein.",
                ),
                Absatz(
                    "Ein grüner Haken in „Fahrten“ heißt: angekommen. Nach 30 Tagen löscht die App " +
                        "übertragene Fahrten vom Handy.",
                ),
            ),
        ),
        Abschnitt(
            "Teilen ist ein Schalter",
            listOf(
                Absatz(
                    "Ist „Straßenzustand teilen“ an, gehen deine Fahrten anonym an den RoadFeel-" +
                        "Server und werden dort mit den Fahrten anderer zur gemeinsamen Karte " +
                        "zusammengelegt. Kein Name, kein Konto, nur eine zufällige Kennung dieser " +
                        "Installation.",
                ),
                Absatz(
                    "In deiner Privatzone und mindestens $kuerzenM m um Start und Ende jeder Fahrt " +
                        "wird kein Standort übertragen. Ohne Privatzone überträgt die App gar nichts.",
                ),
                Absatz(
                    "Auf Android ist Teilen ab Werk an. Wer nicht mitmachen will, wählt in der " +
                        "Einrichtung „Nicht teilen, nur auf dem Handy aufzeichnen“ oder schaltet es " +
                        "unter „Einstellungen“ › „Übertragung“ aus.",
                ),
                Absatz(
                    "Aussteigen geht jederzeit: Schalter aus, dann geht nichts mehr raus. " +
                        "„Meine Daten auf dem Server löschen“ löscht alles, was zu deiner Kennung " +
                        "hochgeladen wurde; die Fahrten auf dem Handy bleiben, die App bekommt eine neue Kennung.",
                ),
            ),
        ),
        Abschnitt(
            "Gut zu wissen",
            listOf(
                Punkt(
                    "Akku",
                    "RoadFeel misst sehr oft, GPS läuft die ganze Fahrt. Auf langen Touren das " +
                        "Handy laden; unter „Einstellungen“ › „Messrate“ spart eine niedrigere " +
                        "Rate Akku und Speicher.",
                ),
                if (play) {
                    // Chosen when play is true; this text does not describe a manual reinstall.
                    Punkt("Neue Version", "kommt wie bei jeder App über Google Play. Deine Fahrten bleiben.")
                } else {
                    // Chosen when play is false; its title matches the other branch, so the two
                    // variants differ only in the body text.
                    Punkt(
                        "Neue Version",
                        "die APK von apps.example/roadfeel erneut laden und über die alte " +
                            "installieren. Deine Fahrten bleiben.",
                    )
                },
                Punkt(
                    "Klappt etwas nicht?",
                    "„Problem melden“ auf der Startseite schreibt einen Bericht für die Fehlersuche, ohne Standorte.",
                ),
            ),
        ),
    )

    /**
     * Flattens all help text into a single list, for example to check or search every string. For
     * either value of play it yields 43 strings: 2 standalone texts, then 13 + 13 + 3 + 5 + 7 for
     * the five sections (each title plus one string per paragraph and two per point or step).
     */
    fun alleTexte(play: Boolean): List<String> = buildList {
        // KERN and NACH_EINRICHTUNG come before any section title, so the first section title is
        // at index 2.
        add(KERN)
        add(NACH_EINRICHTUNG)
        // Calls abschnitte again with the same flag, so the flattened list matches the section
        // variant the caller asked for.
        for (a in abschnitte(play)) {
            add(a.titel)
            // The when is used as a statement here; the sealed Block type still makes each subtype
            // need a branch.
            for (b in a.bloecke) when (b) {
                is Absatz -> add(b.text)
                is Punkt -> {
                    // Title before text, matching the order in which a point is laid out in its
                    // data class.
                    add(b.titel)
                    add(b.text)
                }
                is Schritt -> {
                    add(b.titel)
                    // The step number nr is left out; only title and text become strings, so the
                    // returned list carries no numbering.
                    add(b.text)
                }
            }
        }
    }
}
