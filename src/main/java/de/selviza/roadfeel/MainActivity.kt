/*
 * On every creation, calls Upload.takt and Upload.planen with this activity before setting
 * RoadfeelApp as Compose content.
 */
package de.selviza.roadfeel

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Upload.takt(this)
        Upload.planen(this)
        setContent { RoadfeelApp() }
    }
}
