/*
 * Draws the start page: the running trip or a manual start, the vehicle profiles with their
 * auto-start Bluetooth devices, the recorded trip files and a diagnostic report. Live values come
 * from state flows of AufnahmeDienst, Ausloeser and Einstellungen, collected as Compose state.
 * Stored lists are read again only when a remember key changes. While a vehicle is being edited,
 * its editor takes the place of the vehicle card and writes profiles and device links back on
 * Fertig. The report is built from the current settings and files and saved through the system's
 * create-document dialog.
 */
package de.selviza.roadfeel

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.selviza.roadfeel.core.Art
import de.selviza.roadfeel.core.Bauart
import de.selviza.roadfeel.core.Einrichtung.Recht
import de.selviza.roadfeel.core.Fahrten
import de.selviza.roadfeel.core.Fehlerbericht
import de.selviza.roadfeel.core.Hilfe
import de.selviza.roadfeel.core.Profil
import de.selviza.roadfeel.core.Profile
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Startseite: Fahrt, Fahrzeuge & Auto-Start, Fahrten, Problem melden. */
@Composable
internal fun StartSeite(stand: List<Boolean>, einstellungen: () -> Unit, hilfe: () -> Unit) {
    val ctx = LocalContext.current
    // These flows drive recomposition: starting or stopping a trip, live values, trigger errors
    // and upload status each redraw the page.
    val laeuft by AufnahmeDienst.laeuft.collectAsState()
    val live by AufnahmeDienst.live.collectAsState()
    val fehler by Ausloeser.fehler.collectAsState()
    val status by Einstellungen.uploadStatusFluss.collectAsState()
    var meldung by remember { mutableStateOf<String?>(null) }
    Text("RoadFeel", style = MaterialTheme.typography.headlineMedium)
    Row {
        TextButton(einstellungen) { Text("Einstellungen") }
        TextButton(hilfe) { Text(Hilfe.TITEL) }
    }
    fehler?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Sektionskarte("Fahrt", Sektion.Fahrt) {
        if (laeuft) {
            LiveTafel(live)
            Button({ AufnahmeDienst.stop(ctx) }) { Text("Stopp") }
        } else {
            Button({
                // A false result from start shows the location message; a true result clears any
                // earlier message.
                meldung = if (AufnahmeDienst.start(ctx)) null
                else "Standortrecht fehlt: ohne Standort startet keine Aufnahme. Unter „Einstellungen“ › „Rechte“ erlauben."
            }) { Text("Von Hand starten") }
            meldung?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
    FahrzeugeSektion()
    Sektionskarte("Fahrten", Sektion.Fahrten) {
        // Keyed on laeuft and status, so the files are listed again when a recording starts or
        // stops and when an upload reports, not on every recomposition.
        val dateien = remember(laeuft, status) { AufnahmeDienst.dateien(ctx) }
        // hochgeladen holds file names. A file gets the check mark when its name is in that set.
        val hoch = Einstellungen.hochgeladen(ctx)
        if (dateien.isEmpty()) Text("Noch keine Fahrt aufgezeichnet.")
        for (f in dateien) Row {
            // Sizes are decimal megabytes here: 2,500,000 bytes shows as 2.5 MB. LiveTafel divides
            // by 1,048,576 and would show 2.4 MB for the same size.
            Text("${f.name}  ${"%.1f MB".format(f.length() / 1e6)}", Modifier.weight(1f))
            if (f.name in hoch) Text("✓", color = Gruen, fontWeight = FontWeight.Bold)
        }
    }
    ProblemMelden(stand)
}

@Composable
private fun LiveTafel(l: AufnahmeDienst.Live) {
    // Elapsed whole seconds since startMs, clamped at zero if startMs lies ahead. For example, 125
    // s shows as 2:05.
    val s = ((System.currentTimeMillis() - l.startMs) / 1000).coerceAtLeast(0)
    Text("${l.datei} · ${s / 60}:${"%02d".format(s % 60)}" + if (l.auto) " · automatisch" else "")
    Text("Beschleunigung ${l.accHz} Hz · Gyro ${l.gyroHz} Hz · GPS-Punkte ${l.gpsPunkte}")
    // A null speed or accuracy is printed as a dash.
    Text("${l.kmh?.let { "%.0f".format(it) } ?: "–"} km/h · Genauigkeit ${l.genauM?.let { "%.0f m".format(it) } ?: "–"}")
    // Binary megabytes: 3,145,728 bytes shows as 3.0 MB.
    Text("Rüttel ${"%.2f".format(l.ruettel)} · ${"%.1f MB".format(l.bytes / 1048576.0)}")
    Text("Fahrzeug ${l.profil}" + (if (l.inPrivatzone) " · in Privatzone" else "") + (if (l.lageKalibriert) " · Lage kalibriert" else ""))
    // The countdown line appears only while stoppInS is set.
    l.stoppInS?.let { Text("Stopp in $it s", fontWeight = FontWeight.Bold) }
}

@Composable
private fun FahrzeugeSektion() {
    val ctx = LocalContext.current
    // neu is a change counter. Bumping it invalidates the remembered profile list, active profile
    // and device map, so they are read again after any edit or selection.
    var neu by remember { mutableIntStateOf(0) }
    var bearbeiten by remember { mutableStateOf<Profil?>(null) }
    val liste = remember(neu) { Einstellungen.profile(ctx) }
    val aktiv = remember(neu) { Einstellungen.aktivesProfil(ctx) }
    // The radio marks the profile fuerStart chooses when no device and no device mapping are
    // involved, which is not necessarily aktiv itself.
    val aktivId = Profile.fuerStart(liste, aktiv, null, emptyMap()).id
    // je maps a profile id to the device addresses that start it.
    val je = remember(neu) { Profile.geraeteJeProfil(liste, aktiv, Einstellungen.autoGeraete(ctx), Einstellungen.geraeteProfile(ctx)) }
    // While bearbeiten is set, only the editor is drawn and the function returns early. A profile
    // whose id is not in liste counts as new. Closing clears bearbeiten and bumps neu so the card
    // reloads.
    bearbeiten?.let { p -> return FahrzeugEditor(p, liste.none { it.id == p.id }) { bearbeiten = null; neu++ } }
    Sektionskarte("Fahrzeuge & Auto-Start", Sektion.Fahrzeuge) {
        for (p in liste) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(p.id == aktivId, { Einstellungen.setAktivesProfil(ctx, p.id); neu++ })
                Text(p.text(), Modifier.weight(1f).clickable { bearbeiten = p })
            }
            // A device with no stored name is listed by its address.
            je[p.id]?.let { g ->
                Text("Startet mit " + g.joinToString { Einstellungen.geraetName(ctx, it) ?: it },
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 48.dp))
            }
        }
        // A fresh Profil with an id from neueId opens the editor. Nothing is stored until Fertig.
        TextButton({ bearbeiten = Profil(Profile.neueId(liste)) }) { Text("Fahrzeug hinzufügen") }
    }
}

/** Gekoppelte Bluetooth-Geräte als (Adresse, Name); null, wenn Android sie nicht herausgibt. */
@SuppressLint("MissingPermission")
private fun gekoppelt(ctx: Context): List<Pair<String, String>>? = runCatching {
    // Addresses are uppercased and unnamed devices fall back to their address, sorted by name. A
    // missing adapter gives an empty list, and any exception, such as a missing Bluetooth right,
    // gives null.
    ctx.getSystemService(BluetoothManager::class.java).adapter?.bondedDevices.orEmpty()
        .map { it.address.uppercase() to (it.name ?: it.address) }.sortedBy { it.second }
}.getOrNull()

/** Ein Fahrzeug anlegen oder bearbeiten, an Ort und Stelle. */
@Composable
private fun FahrzeugEditor(start: Profil, neu: Boolean, fertig: () -> Unit) {
    val ctx = LocalContext.current
    // p is the working copy. start supplies its first value and the id used to find previously
    // linked devices.
    var p by remember { mutableStateOf(start) }
    // Read once per editor, so a device paired while the editor is open appears only after
    // reopening, as the empty-list text tells the user.
    val geraete = remember { gekoppelt(ctx) }
    // Vorher: Geräte, die schon dieses Fahrzeug starten.
    val vorher = remember {
        val zu = Einstellungen.geraeteProfile(ctx)
        // Auto-start devices whose mapping points to this profile's id. The address comparison
        // ignores case.
        Einstellungen.autoGeraete(ctx).filter { a -> zu.entries.any { it.key.equals(a, true) && it.value == start.id } }.toSet()
    }
    // The checkbox state starts with those devices ticked. Changes live only here until Fertig.
    val an = remember { mutableStateMapOf<String, Boolean>().apply { vorher.forEach { put(it, true) } } }
    Sektionskarte(if (neu) "Fahrzeug hinzufügen" else "Fahrzeug bearbeiten", Sektion.Fahrzeuge) {
        Row { for (a in Art.entries) Wahl(a.text, p.art == a) { p = p.mitArt(a) } }
        Text("Bauart", fontWeight = FontWeight.Bold)
        // The Bauart choices follow the current Art.
        for (b in Bauart.fuer(p.art)) Wahl(b.text, p.bauart == b) { p = p.mitBauart(b) }
        OutlinedTextField(p.name, { p = p.copy(name = it) }, label = { Text("Name") }, singleLine = true)
        // The suspension fields appear only for motorcycles and are kept as free text.
        if (p.art == Art.MOTORRAD) {
            OutlinedTextField(p.federVorne, { p = p.copy(federVorne = it) }, label = { Text("Federweg vorne (mm)") }, singleLine = true)
            OutlinedTextField(p.federHinten, { p = p.copy(federHinten = it) }, label = { Text("Federweg hinten (mm)") }, singleLine = true)
        }
        Text("Wo steckt das Handy?", fontWeight = FontWeight.Bold)
        for (h in p.art.halterungen) Wahl(h, p.halterung == h) { p = p.copy(halterung = h) }
        Text("Startet automatisch mit", fontWeight = FontWeight.Bold)
        when {
            geraete == null -> Text("Ohne das Recht „Geräte in der Nähe“ sind die gekoppelten Geräte nicht lesbar.")
            geraete.isEmpty() -> Text("Kein gekoppeltes Gerät. Erst in den Android-Einstellungen unter Verbundene Geräte koppeln und das Fahrzeug erneut antippen.")
        }
        // When geraete is null, no checkboxes are drawn; the text above explains why.
        for ((adresse, name) in geraete.orEmpty()) Haken(name, an[adresse] == true) { an[adresse] = it }
        Row {
            Button({
                val liste = Einstellungen.profile(ctx)
                // The list is read again at save time. A new profile is appended; an existing one
                // is replaced by matching id.
                Einstellungen.setProfile(ctx, if (neu) liste + p else liste.map { if (it.id == p.id) p else it })
                // Only the paired devices listed here are touched. A ticked device is enabled and
                // bound to this profile. An unticked one is disabled only if it started this
                // profile before, so devices of other profiles keep their setting.
                for ((adresse, name) in geraete.orEmpty()) {
                    if (an[adresse] == true) {
                        Einstellungen.setAutoGeraet(ctx, adresse, name, true)
                        Einstellungen.setGeraetProfil(ctx, adresse, p.id)
                    } else if (adresse in vorher) Einstellungen.setAutoGeraet(ctx, adresse, name, false)
                }
                fertig()
            }) { Text("Fertig") }
            TextButton(fertig) { Text("Abbrechen") }
        }
        // Deletion is offered for stored profiles only and removes the entry with this id from the
        // list.
        if (!neu) TextButton({
            Einstellungen.setProfile(ctx, Einstellungen.profile(ctx).filter { it.id != p.id })
            fertig()
        }) { Text("Fahrzeug löschen", color = MaterialTheme.colorScheme.error) }
    }
}

/** „Problem melden“: Bericht zeigen und über den Speichern-Dialog ablegen. */
@Composable
private fun ProblemMelden(stand: List<Boolean>) {
    val ctx = LocalContext.current
    // bericht pairs the timestamp, which is also used for the file name, with the report text. A
    // null value means no dialog.
    var bericht by remember { mutableStateOf<Pair<String, String>?>(null) }
    var gespeichert by remember { mutableStateOf<String?>(null) }
    // The create-document callback gets a null uri when the user cancels; then nothing changes.
    // The text is taken from bericht as it is when the callback runs.
    val speichern = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val text = bericht?.second ?: return@rememberLauncherForActivityResult
        // Any failure while opening or writing becomes the message shown in the dialog instead of
        // an exception.
        if (uri != null) gespeichert = runCatching {
            ctx.contentResolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) }
        }.fold({ "Bericht gespeichert." }, { "Speichern ging nicht: ${it.message}" })
    }
    OutlinedButton({
        // The time is formatted in the zone Fahrten.BERLIN and goes into both the report and the
        // file name.
        val zeit = ZonedDateTime.now(Fahrten.BERLIN).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        bericht = zeit to Fehlerbericht.text(berichtDaten(ctx, stand, zeit))
        // The old save message is cleared so a new report starts without it.
        gespeichert = null
    }) { Text("Problem melden") }
    bericht?.let { (zeit, text) ->
        AlertDialog(
            onDismissRequest = { bericht = null },
            title = { Text("Bericht für die Fehlersuche") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // After saving, the dialog stays open and the result appears above the report.
                    gespeichert?.let { Text(it, fontWeight = FontWeight.Bold) }
                    Text(text, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = { TextButton({ speichern.launch(Fehlerbericht.dateiname(zeit)) }) { Text("Speichern") } },
            dismissButton = { TextButton({ bericht = null }) { Text("Schließen") } },
        )
    }
}

internal fun berichtDaten(ctx: Context, stand: List<Boolean>, zeit: String): Fehlerbericht.Daten {
    // The report collects settings as label and value pairs; the identifier goes in only in the
    // shortened form from kurzKennung.
    val zone = Einstellungen.privatzone(ctx)
    val hoch = Einstellungen.hochgeladen(ctx)
    // Renders a switch setting as "an" or "aus" for the report.
    fun an(b: Boolean) = if (b) "an" else "aus"
    return Fehlerbericht.Daten(
        zeit = zeit,
        version = "0.6.16 (27)",
        geraet = "${Build.MANUFACTURER} ${Build.MODEL}",
        android = "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
        rechte = Recht.entries.map { it.titel to stand.getOrElse(it.ordinal) { false } },
        einstellungen = listOf(
            "Messrate" to Einstellungen.messrate(ctx).text,
            "Privatzone" to (zone?.let { "an, ${it.radiusM.toInt()} m" } ?: "aus"),
            "Straßenzustand teilen" to an(Einstellungen.zugestimmt(ctx)),
            "Ziel" to Einstellungen.zielwahl(ctx).text,
            "Eigene Adresse" to Einstellungen.eigenesZiel(ctx).ifBlank { "–" },
            "Nur im WLAN" to an(Einstellungen.nurWlan(ctx)),
            "Kennung" to Fehlerbericht.kurzKennung(Einstellungen.kennung(ctx)),
            "Fahrzeuge" to Einstellungen.profile(ctx).joinToString(" | ") { it.text() },
        ),
        fahrten = AufnahmeDienst.dateien(ctx).map { Fehlerbericht.Fahrt(it.name, it.length(), it.name in hoch) },
        status = Einstellungen.uploadStatus(ctx),
        // Gespeichert ist das Protokoll neueste zuerst, der Bericht will neueste zuletzt.
        protokoll = Einstellungen.uploadProtokoll(ctx).reversed(),
    )
}
