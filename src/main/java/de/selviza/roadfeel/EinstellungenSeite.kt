/*
 * Builds the settings page, the first-run setup and the help page from Compose pieces that read
 * and write the Einstellungen store directly. Each page keeps its own remembered copy of the
 * stored values. Every click handler writes the store first and then updates that copy, so the
 * page redraws with what was saved. Permission state comes in as a list of booleans indexed by
 * Recht ordinal, and requests go back out through the anfragen callback. Deleting server data runs
 * on the IO dispatcher inside a coroutine, and the help page picks its sections by install source.
 */
package de.selviza.roadfeel

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import de.selviza.roadfeel.core.Einrichtung
import de.selviza.roadfeel.core.Einrichtung.Recht
import de.selviza.roadfeel.core.Hilfe
import de.selviza.roadfeel.core.Messrate
import de.selviza.roadfeel.core.Privatzone
import de.selviza.roadfeel.core.Teilnahme
import de.selviza.roadfeel.core.Uebertragung
import de.selviza.roadfeel.core.Zielwahl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Einstellungen: Rechte, Privatzone, Messrate, Übertragung. */
@Composable
internal fun EinstellungenSeite(stand: List<Boolean>, anfragen: (Recht) -> Unit, zurueck: () -> Unit, hilfe: () -> Unit) {
    val ctx = LocalContext.current
    // These copies are read from storage when the page enters the composition and change only
    // through the handlers below. Leaving the page and reopening it reads them again.
    var zone by remember { mutableStateOf(Einstellungen.privatzone(ctx)) }
    var radius by remember { mutableStateOf(Einstellungen.zoneRadius(ctx)) }
    var rate by remember { mutableStateOf(Einstellungen.messrate(ctx)) }
    TextButton(zurueck) { Text("‹ Zurück") }
    Text("Einstellungen", style = MaterialTheme.typography.headlineMedium)
    Text(Einrichtung.einstellungenKurz(stand, zone != null, rate.text))
    TextButton(hilfe) { Text(Hilfe.TITEL) }
    Sektionskarte("Rechte", Sektion.Rechte) {
        for (r in Recht.entries) Row(verticalAlignment = Alignment.CenterVertically) {
            // getOrElse treats a list shorter than Recht.entries as not granted, so a missing
            // entry shows the Erlauben button instead of throwing.
            val ok = stand.getOrElse(r.ordinal) { false }
            Text(r.titel + if (ok) " ✓" else " fehlt", Modifier.weight(1f), color = if (ok) Gruen else MaterialTheme.colorScheme.error)
            if (!ok) TextButton({ anfragen(r) }) { Text("Erlauben") }
        }
    }
    Sektionskarte("Privatzone", Sektion.Privat) {
        // After Hier wohne ich reports back, the zone is read again from storage, so the status
        // text and the delete button follow what was stored.
        PrivatzoneTeil(zone) { zone = Einstellungen.privatzone(ctx) }
        // Passing null for both coordinates clears the stored zone. The local copy is set to null
        // in the same click so the button disappears at once.
        if (zone != null) TextButton({ Einstellungen.setPrivatzone(ctx, null, null); zone = null }) { Text("Privatzone löschen") }
        Text("Radius")
        Row {
            // The float comparison is exact, so a choice shows as selected only when the stored
            // radius is one of these three values.
            for (m in listOf(200f, 300f, 500f)) Wahl("${m.toInt()} m", radius == m) {
                // The zone is re-read after the radius is stored because the status text prints
                // zone.radiusM. Reading it again keeps that text in line with the stored state
                // after choosing, say, 500 m.
                Einstellungen.setZoneRadius(ctx, m); radius = m; zone = Einstellungen.privatzone(ctx)
            }
        }
    }
    Sektionskarte("Messrate", Sektion.Messrate) {
        // The choice is stored at once. The note below tells the user it applies from the next
        // trip.
        for (r in Messrate.entries) Wahl(r.text, rate == r) { Einstellungen.setMessrate(ctx, r); rate = r }
        Text("Gilt ab der nächsten Fahrt.", style = MaterialTheme.typography.bodySmall)
    }
    UebertragungSektion()
}

/** Stand der Privatzone und „Hier wohne ich“; [geaendert] nach dem Setzen. */
@Composable
internal fun PrivatzoneTeil(zone: Privatzone?, geaendert: () -> Unit) {
    val ctx = LocalContext.current
    // hierWohnen can call back twice, first with a search message and later with the result. Each
    // call replaces meldung and also fires geaendert, so the parent re-reads the zone after
    // failures too.
    var meldung by remember { mutableStateOf<String?>(null) }
    Text(
        if (zone == null) "Privatzone aus: ohne sie wird nichts übertragen."
        else "Privatzone an: ${zone.radiusM.toInt()} m um deinen Wohnort, dort keine GPS-Punkte."
    )
    Button({ hierWohnen(ctx) { meldung = it; geaendert() } }) { Text("Hier wohne ich") }
    meldung?.let { Text(it) }
}

@Composable
private fun UebertragungSektion() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These copies follow the same write-then-update pattern as the settings page. Changes made
    // elsewhere are picked up only when the section is composed anew.
    var teilen by remember { mutableStateOf(Einstellungen.zugestimmt(ctx)) }
    var wahl by remember { mutableStateOf(Einstellungen.zielwahl(ctx)) }
    var eigenes by remember { mutableStateOf(Einstellungen.eigenesZiel(ctx)) }
    var nurWlan by remember { mutableStateOf(Einstellungen.nurWlan(ctx)) }
    var loeschMeldung by remember { mutableStateOf<String?>(null) }
    // While the flows still hold null, the stored status and protocol are shown, so the section
    // has content before any upload has reported in this process.
    val status = Einstellungen.uploadStatusFluss.collectAsState().value ?: Einstellungen.uploadStatus(ctx)
    val protokoll = Einstellungen.uploadProtokollFluss.collectAsState().value ?: Einstellungen.uploadProtokoll(ctx)
    Sektionskarte("Übertragung", Sektion.Upload) {
        Schalter("Straßenzustand teilen", teilen) { Einstellungen.setZugestimmt(ctx, it); teilen = it }
        Text("Ziel", fontWeight = FontWeight.Bold)
        for (w in Zielwahl.entries) Wahl(w.text, wahl == w) { Einstellungen.setZielwahl(ctx, w); wahl = w }
        if (wahl == Zielwahl.EIGENE) {
            // Every keystroke is stored immediately. The validity hint below is recomputed from
            // the same text on each recomposition.
            OutlinedTextField(eigenes, { eigenes = it; Einstellungen.setEigenesZiel(ctx, it) }, label = { Text("Adresse") }, singleLine = true)
            if (!Uebertragung.eigeneGueltig(eigenes)) Text("Keine gültige Adresse: sie beginnt mit http:// oder https://.", color = MaterialTheme.colorScheme.error)
        }
        Schalter("Nur im WLAN", nurWlan) { Einstellungen.setNurWlan(ctx, it); nurWlan = it }
        Text(status)
        // The button only schedules the upload. Progress comes back through uploadStatusFluss,
        // which feeds the status line above.
        Button({ Upload.planen(ctx, vonHand = true) }) { Text("Jetzt übertragen") }
        // scope belongs to this composable, so the deletion is cancelled if the section leaves the
        // composition. The returned text replaces any earlier result.
        OutlinedButton({ scope.launch { loeschMeldung = datenLoeschen(ctx) } }) { Text("Meine Daten auf dem Server löschen") }
        loeschMeldung?.let { Text(it, fontWeight = FontWeight.Bold) }
        Text("Protokoll", fontWeight = FontWeight.Bold)
        // Lines are shown in stored order, which berichtDaten treats as newest first.
        for (z in protokoll) Text(z, style = MaterialTheme.typography.bodySmall)
    }
}

/** Löscht bei allen gewählten Zielen, was zur Kennung liegt; danach gilt eine neue Kennung. */
private suspend fun datenLoeschen(ctx: Context): String = withContext(Dispatchers.IO) {
    // The identifier is read once before any request, so every target is asked about the same
    // identifier even if it is renewed afterwards.
    val kennung = Einstellungen.kennung(ctx)
    val basen = Uebertragung.ziele(Einstellungen.zielwahl(ctx), Einstellungen.eigenesZiel(ctx))
    // When ziele yields no base, no request is sent and the user gets this single line.
    if (basen.isEmpty()) return@withContext "Kein gültiges Ziel eingestellt."
    var neu = false
    // Each base is tried on its own, and runCatching turns a thrown error into a line naming the
    // host and exception class, so one unreachable server does not stop the rest. On success,
    // loeschErgebnis gives a pair: its first value flags that a new identifier is due, its second
    // is the line to show.
    val texte = basen.map { basis ->
        runCatching { Upload.loeschen(Uebertragung.loeschZiel(basis), kennung) }.fold(
            { (code, anzahl) -> Teilnahme.loeschErgebnis(code, anzahl).also { if (it.first) neu = true }.second },
            { "${Uebertragung.host(basis)}: nicht erreichbar (${it.javaClass.simpleName}). Später noch einmal versuchen." },
        )
    }
    // The identifier is renewed at most once, after all targets were asked with the old one. One
    // target setting the flag is enough.
    if (neu) Einstellungen.neueKennung(ctx)
    // One line per target, in the order ziele returned them.
    texte.joinToString("\n")
}

/** Einrichtung beim ersten Start: fehlende Rechte, Privatzone, Teilen. */
@Composable
internal fun AssistentSeite(stand: List<Boolean>, anfragen: (Recht) -> Unit, fertig: () -> Unit) {
    val ctx = LocalContext.current
    // Rights the user skipped in this run. They are handed to naechster together with stand and
    // are forgotten when the screen is left.
    var uebersprungen by remember { mutableStateOf(setOf<Recht>()) }
    var zoneFertig by remember { mutableStateOf(false) }
    var zone by remember { mutableStateOf(Einstellungen.privatzone(ctx)) }
    Text("Einrichtung", style = MaterialTheme.typography.headlineMedium)
    // The steps come in a fixed order: the right naechster picks, then the home zone, then
    // consent. stand is refreshed after every permission result and on resume, so a granted right
    // leaves this branch by itself.
    val recht = Einrichtung.naechster(stand, uebersprungen)
    when {
        recht != null -> Sektionskarte(recht.titel, Sektion.Rechte) {
            Text(recht.warum)
            Row {
                Button({ anfragen(recht) }) { Text("Erlauben") }
                TextButton({ uebersprungen = uebersprungen + recht }) { Text("Überspringen") }
            }
        }
        // Only the button sets zoneFertig, so this step stays until the user taps Weiter or
        // Überspringen, whether or not a zone was set.
        !zoneFertig -> Sektionskarte("Wo wohnst du?", Sektion.Privat) {
            PrivatzoneTeil(zone) { zone = Einstellungen.privatzone(ctx) }
            TextButton({ zoneFertig = true }) { Text(if (zone == null) "Überspringen" else "Weiter") }
        }
        else -> Sektionskarte("Straßenzustand teilen", Sektion.Upload) {
            Text("Deine Fahrten gehen anonym an den RoadFeel-Server: kein Name, kein Konto, nur eine zufällige Kennung.")
            // Both answers store consent and the assistant flag before fertig switches to the
            // start page. beimStartZeigen reads that flag on the next launch.
            val beenden = { teilen: Boolean ->
                Einstellungen.setZugestimmt(ctx, teilen)
                Einstellungen.setAssistentDurch(ctx, true)
                fertig()
            }
            Button({ beenden(true) }) { Text("Straßenzustand teilen") }
            OutlinedButton({ beenden(false) }) { Text("Nicht teilen, nur auf dem Handy aufzeichnen") }
        }
    }
}

/** „So funktioniert RoadFeel“. */
@Composable
internal fun HilfeSeite(zurueck: () -> Unit) {
    val ctx = LocalContext.current
    TextButton(zurueck) { Text("‹ Zurück") }
    Text(Hilfe.TITEL, style = MaterialTheme.typography.headlineMedium)
    Text(Hilfe.KURZ, fontStyle = FontStyle.Italic)
    // The section list depends on the install source, which is checked again on each recomposition
    // of this page.
    for (a in Hilfe.abschnitte(vonPlay(ctx))) {
        Text(a.titel, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 12.dp))
        // Three block kinds: plain paragraphs, numbered steps with a bold heading line, and points
        // shown as one line with a bold title before the colon.
        for (b in a.bloecke) when (b) {
            is Hilfe.Absatz -> Text(b.text)
            is Hilfe.Schritt -> {
                Text("${b.nr}. ${b.titel}", fontWeight = FontWeight.Bold)
                Text(b.text)
            }
            is Hilfe.Punkt -> Text(buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(b.titel) }
                append(": " + b.text)
            })
        }
    }
}

/** Hat Google Play die App installiert? */
private fun vonPlay(ctx: Context): Boolean = runCatching {
    // From API 30 the installer comes from getInstallSourceInfo, below that from the deprecated
    // getInstallerPackageName. An exception there ends up as false through getOrDefault.
    val pm = ctx.packageManager
    val quelle = if (Build.VERSION.SDK_INT >= 30) pm.getInstallSourceInfo(ctx.packageName).installingPackageName
    else @Suppress("DEPRECATION") pm.getInstallerPackageName(ctx.packageName)
    // A null installer or any other package name gives false.
    quelle == "com.android.vending"
}.getOrDefault(false)
