/*
 * Hosts the root screen together with the shared building blocks and the Android calls that the
 * pages use. RoadfeelApp holds the permission list, the current page and the help flag, and
 * decides which page to draw. It re-reads permissions after every permission-dialog result and on
 * every resume, because some rights are changed in system settings. rechteStand, laufzeitRecht and
 * rechtAnfragen map each Recht to its check and its request path. hierWohnen turns a last known or
 * freshly requested location into the home zone.
 */
package de.selviza.roadfeel

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import de.selviza.roadfeel.core.Einrichtung
import de.selviza.roadfeel.core.Einrichtung.Recht
import de.selviza.roadfeel.core.Hilfe

/** Grün für erteilte Rechte und übertragene Fahrten. */
val Gruen = Color(0xFF2E9E44)

/** Die ganze Oberfläche: Startseite, Einstellungen und Einrichtung, dazu die Hilfe. */
@Composable
fun RoadfeelApp() {
    val ctx = LocalContext.current
    // stand uses plain remember, so after a configuration change it is read from the system again
    // rather than restored.
    var stand by remember { mutableStateOf(rechteStand(ctx)) }
    // The first page is decided once. rememberSaveable then keeps the current page across
    // recreation, so the setup flow is not re-evaluated midway.
    var seite by rememberSaveable {
        mutableStateOf(if (Einrichtung.beimStartZeigen(stand, Einstellungen.assistentDurch(ctx))) Seite.ASSISTENT else Seite.START)
    }
    var hilfe by rememberSaveable { mutableStateOf(false) }
    // hinweis stays true until setHinweisGesehen has been stored by the dialog button.
    var hinweis by remember { mutableStateOf(!Einstellungen.hinweisGesehen(ctx)) }
    // The result map is ignored; all rights are re-read, so the list always reflects the system
    // state, including rights that were not part of the request.
    val anfrage = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { stand = rechteStand(ctx) }
    // Aus den System-Einstellungen zurück: Rechte neu lesen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { stand = rechteStand(ctx) }
    // Back is taken over only for help and settings. Help closes first, then settings return to
    // start. On start and in the assistant, back goes to the system.
    BackHandler(hilfe || seite == Seite.EINSTELLUNGEN) { if (hilfe) hilfe = false else seite = Seite.START }
    // Permission requests from any page go through this one launcher.
    val anfragen = { r: Recht -> rechtAnfragen(ctx, r, anfrage) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Help is drawn above any page without changing seite, so closing it returns to
                // the page it was opened from.
                when {
                    hilfe -> HilfeSeite { hilfe = false }
                    seite == Seite.START -> StartSeite(stand, { seite = Seite.EINSTELLUNGEN }, { hilfe = true })
                    seite == Seite.EINSTELLUNGEN -> EinstellungenSeite(stand, anfragen, { seite = Seite.START }, { hilfe = true })
                    else -> AssistentSeite(stand, anfragen) { seite = Seite.START }
                }
            }
            // The welcome dialog waits until the assistant is left. Its dismiss handler does
            // nothing, so only Verstanden closes it and stores that it was seen.
            if (hinweis && seite != Seite.ASSISTENT) {
                AlertDialog(
                    onDismissRequest = {},
                    title = { Text("Willkommen bei RoadFeel") },
                    text = { Text(Hilfe.KERN + "\n\n" + Hilfe.NACH_EINRICHTUNG) },
                    confirmButton = {
                        TextButton({ Einstellungen.setHinweisGesehen(ctx); hinweis = false }) { Text("Verstanden") }
                    },
                )
            }
        }
    }
}

/** Ein Abschnitt mit farbigem Kopf. */
@Composable
internal fun Sektionskarte(titel: String, farbe: Color, inhalt: @Composable ColumnScope.() -> Unit) {
    // The title strip uses farbe as background with black text whatever the theme; the content
    // goes into a padded column with 4 dp spacing.
    Card(Modifier.fillMaxWidth()) {
        Text(
            titel, style = MaterialTheme.typography.titleMedium, color = Color.Black,
            modifier = Modifier.fillMaxWidth().background(farbe).padding(horizontal = 12.dp, vertical = 6.dp),
        )
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = inhalt)
    }
}

/** Auswahl aus mehreren (Text antippbar). */
@Composable
internal fun Wahl(text: String, gewaehlt: Boolean, waehlen: () -> Unit) {
    // The whole row is the click target. The RadioButton gets a null handler so it only shows the
    // state and does not take the click itself.
    Row(Modifier.selectable(gewaehlt, onClick = waehlen, role = Role.RadioButton), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(gewaehlt, null)
        Text(text, Modifier.padding(end = 8.dp))
    }
}

/** Ankreuzfeld mit Text. */
@Composable
internal fun Haken(text: String, an: Boolean, setzen: (Boolean) -> Unit) {
    // As in Wahl, the row toggles and the Checkbox only displays the value.
    Row(Modifier.toggleable(an, onValueChange = setzen, role = Role.Checkbox), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(an, null)
        Text(text)
    }
}

/** Schalter mit Text. */
@Composable
internal fun Schalter(text: String, an: Boolean, setzen: (Boolean) -> Unit) {
    // The row spans the full width, and the label's weight pushes the display-only Switch to the
    // right edge.
    Row(Modifier.fillMaxWidth().toggleable(an, onValueChange = setzen, role = Role.Switch), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f))
        Switch(an, null)
    }
}

/** Der wirkliche Stand der fünf Rechte, in der Reihenfolge von [Recht]. */
internal fun rechteStand(ctx: Context): List<Boolean> = Recht.entries.map { r ->
    if (r == Recht.AKKU) ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName)
    else laufzeitRecht(r)?.let { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED } ?: true
}

/** Die Android-Berechtigung hinter einem Recht; null, wenn die Android-Version keine verlangt. */
private fun laufzeitRecht(r: Recht): String? = when (r) {
    Recht.STANDORT -> Manifest.permission.ACCESS_FINE_LOCATION
    Recht.STANDORT_IMMER -> Manifest.permission.ACCESS_BACKGROUND_LOCATION
    // Below API 33 there is no notification permission to grant; null makes rechteStand count the
    // right as held.
    Recht.BENACHRICHTIGUNG -> if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null
    // Likewise, below API 31 BLUETOOTH_CONNECT does not exist and the right counts as held.
    Recht.BLUETOOTH -> if (Build.VERSION.SDK_INT >= 31) Manifest.permission.BLUETOOTH_CONNECT else null
    Recht.AKKU -> null
}

/** Fragt Android nach einem Recht; „Immer erlauben“ und der Akku gehen nur über die System-Einstellungen. */
@SuppressLint("BatteryLife")
private fun rechtAnfragen(ctx: Context, r: Recht, anfrage: ManagedActivityResultLauncher<Array<String>, *>) {
    // Both settings intents address this app through this package URI.
    val paket = Uri.parse("package:${ctx.packageName}")
    when {
        // The battery exemption has no runtime permission, so the system dialog is opened. Its
        // outcome reaches stand through the resume refresh in RoadfeelApp.
        r == Recht.AKKU -> ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, paket))
        // From API 30 this opens the app's settings page; below 30 the right falls through to else
        // and is requested like any runtime permission.
        r == Recht.STANDORT_IMMER && Build.VERSION.SDK_INT >= 30 ->
            ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, paket))
        // Fine and coarse location are requested together, but rechteStand checks only fine
        // location.
        r == Recht.STANDORT ->
            anfrage.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        else -> laufzeitRecht(r)?.let { anfrage.launch(arrayOf(it)) }
    }
}

/** Setzt die Privatzone auf den aktuellen Ort; [fertig] bekommt die Meldung dazu. */
@SuppressLint("MissingPermission")
internal fun hierWohnen(ctx: Context, fertig: (String) -> Unit) {
    // Without the location right the callback gets an explanation at once and nothing is stored.
    if (!AufnahmeDienst.genehmigt(ctx)) return fertig("Ohne Standortrecht ist der Ort nicht bekannt.")
    val lm = ctx.getSystemService(LocationManager::class.java)
    val setzen = { l: Location ->
        Einstellungen.setPrivatzone(ctx, l.latitude, l.longitude)
        fertig("Privatzone gesetzt.")
    }
    // The newest last known fix over all enabled providers wins. If one exists, the zone is set
    // synchronously and no search message appears.
    val bekannt = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    if (bekannt != null) return setzen(bekannt)
    // Otherwise fertig is called twice: first with this progress text, then with the result of the
    // request below.
    fertig("Suche den Standort …")
    // A single GPS request without cancellation, answered on the main thread. A null location
    // means no fix, and the stored zone stays as it was.
    LocationManagerCompat.getCurrentLocation(lm, LocationManager.GPS_PROVIDER, null as CancellationSignal?, ContextCompat.getMainExecutor(ctx), Consumer<Location?> { l ->
        if (l != null) setzen(l) else fertig("Kein Standort gefunden. Draußen noch einmal versuchen.")
    })
}
