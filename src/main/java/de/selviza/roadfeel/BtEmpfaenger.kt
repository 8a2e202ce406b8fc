package de.selviza.roadfeel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Im Manifest angemeldet: reicht jede ACL-Meldung (verbunden/getrennt) an [Ausloeser] weiter. */
class BtEmpfaenger : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Ausloeser.acl(context, intent)
}
