package de.selviza.roadfeel

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import androidx.core.content.IntentCompat
import de.selviza.roadfeel.core.BtAusloeser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Automatischer Start bei Verbindung mit gewählten Bluetooth-Geräten.
 *
 * Verbunden sein können mehrere ausgewählte Geräte gleichzeitig ([verbunden]).
 * Gestartet wird beim Verbindungsaufbau eines ausgewählten Geräts, wenn nichts
 * aufzeichnet. Die Entscheidung über die neue Menge trifft [BtAusloeser].
 */
object Ausloeser {
    /** Aktuell verbundene ausgewählte Geräte (Adressen). */
    private val _verbunden = MutableStateFlow<Set<String>>(emptySet())
    val verbunden: StateFlow<Set<String>> = _verbunden

    /** Fehltext, wenn der automatische Start des Dienstes scheitert. */
    private val _fehler = MutableStateFlow<String?>(null)
    val fehler: StateFlow<String?> = _fehler

    /**
     * Only ACL connect and disconnect broadcasts count; any other action returns before the device
     * set or the error text is touched.
     */
    fun acl(ctx: Context, intent: Intent) {
        val verbunden = when (intent.action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> true
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> false
            else -> return
        }
        val d = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        val neu = BtAusloeser.nach(verbunden, d?.address, Einstellungen.autoGeraete(ctx), _verbunden.value)
        // An unchanged set means the device is not selected or was already known, so a repeated
        // broadcast never triggers a second start.
        if (neu == _verbunden.value) return
        _verbunden.value = neu
        if (verbunden && !AufnahmeDienst.laeuft.value) {
            // Falls back to "Bluetooth" when the device has no stored name; a failure is kept in
            // fehler instead of being lost.
            runCatching { AufnahmeDienst.startAuto(ctx, Einstellungen.geraetName(ctx, d?.address) ?: "Bluetooth", d?.address) }
                .onSuccess { _fehler.value = null }
                .onFailure {
                    // Statt still scheitern: klar sagen.
                    _fehler.value = "Auto-Start blockiert: ${it.message ?: it.javaClass.simpleName}. " +
                        "Rechte prüfen (Standort „Immer“, Akku „Nicht eingeschränkt“)."
                }
        }
    }

}
