/*
 * Launches MainActivity once against the portal folder under stubs/portal and reports the loaded
 * URL and any dialog that shows up. With both signatures equal, a newer js/version.json there
 * leads to the update dialog, whose buttons can then be read from the output.
 */
package com.zennerio.zennerio

import android.content.DialogInterface.*
import android.content.pm.Signature
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import portal.PortalStub
import java.io.File

// El arranque, no una prueba (mvn -q test -Dtest=Start): levanta el stand-in del portal en el puerto 8088,
// apunta la app a él, arranca MainActivity en Robolectric como lo hace el host e imprime lo que muestra la pantalla.
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * use stops the server even when something in the block throws; the folder path is relative to
     * the working directory.
     */
    @Test fun start() = PortalStub(File("stubs/portal"), 8088).use { portal ->
        System.setProperty("portal.url", portal.url)
        // La app instalada y el APK del portal llevan la misma firma
        setDeviceSignatures(RuntimeEnvironment.getApplication(), Signature("5a52"), Signature("5a52"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("WebView: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // Waits at most five seconds; with no newer version or unreadable JSON only the URL is
        // printed.
        if (idleUntil { ShadowDialog.getLatestDialog() != null }) {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            println("Diálogo: " + dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
            println(dialog.findViewById<TextView>(android.R.id.message)?.text)
            // Buttons the dialog does not use have empty text and are skipped.
            listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL).map { dialog.getButton(it).text }
                .filter { it.isNotEmpty() }.forEach { println("[$it]") }
        }
    }
}
