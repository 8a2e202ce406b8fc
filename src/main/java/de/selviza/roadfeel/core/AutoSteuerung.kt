package de.selviza.roadfeel.core

/**
 * Reine Entscheidungslogik für die automatische Aufnahmesteuerung über ein verbundenes
 * Gerät (Bluetooth-Intercom o. Ä.).
 *
 * Reines Kotlin ohne Android.
 */
object AutoSteuerung {

    /** Nachlaufzeit nach dem letzten Wechsel auf „kein Gerät" (120 s). */
    const val NACHLAUF_MS = 120_000L

    /**
     * beiWechsel's when is order-dependent: STARTEN wins whenever nothing records, so
     * STOPP_ABBRECHEN only applies to a running recording. Every other combination gives NICHTS,
     * e.g. device present during recording with no stop planned.
     */
    enum class Aktion { STARTEN, STOPP_PLANEN, STOPP_ABBRECHEN, NICHTS }

    /**
     * Reaktion auf einen Geräte-Wechsel.
     *
     * @param zielAktiv das zu überwachende Gerät ist gerade verbunden.
     * @param aufnahmeLaeuft eine Aufnahme ist aktiv.
     * @param autoGestartet die letzte Aufnahme wurde von dieser Steuerung gestartet.
     * @param stoppGeplant ein Auto-Stopp ist bereits geplant.
     */
    fun beiWechsel(
        zielAktiv: Boolean,
        aufnahmeLaeuft: Boolean,
        autoGestartet: Boolean,
        stoppGeplant: Boolean,
    ): Aktion = when {
        // Gerät da, nichts läuft → starten.
        zielAktiv && !aufnahmeLaeuft -> Aktion.STARTEN
        // Gerät zurück, geplanter Stopp läuft → Stopp entschärfen.
        zielAktiv && stoppGeplant -> Aktion.STOPP_ABBRECHEN
        // Gerät weg, aktive Aufnahme von der AUTO-Steuerung → Stopp nach Nachlaufzeit planen.
        // Eine manuelle Aufnahme wird NIE durch Sichtverlust des Geräts beendet.
        !zielAktiv && aufnahmeLaeuft && autoGestartet && !stoppGeplant -> Aktion.STOPP_PLANEN
        else -> Aktion.NICHTS
    }
}
