/*
 * Fakes the package data the update flow compares, the installed app's signing certificate and the
 * archive info of the downloaded update.apk, and pumps Robolectric's paused main looper until a
 * condition holds.
 */
package com.zennerio.zennerio

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File

// La parte del dispositivo que Robolectric no sabe: la firma de la app instalada y lo que lee del update.apk descargado
fun setDeviceSignatures(context: Context, installed: Signature, downloaded: Signature, downloadedPackage: String = context.packageName) {
    val packageManager = shadowOf(context.packageManager)
    packageManager.getInternalMutablePackageInfo(context.packageName).signingInfo = signingInfo(installed)
    // The archive info is registered under that exact absolute path, so the app must read
    // update.apk from its external files dir to see it; a different downloadedPackage imitates
    // some other app.
    packageManager.setPackageArchiveInfo(File(context.getExternalFilesDir(null), "update.apk").absolutePath,
        PackageInfo().apply { packageName = downloadedPackage; signingInfo = signingInfo(downloaded) })
}

private fun signingInfo(signature: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }

// Deja correr el hilo principal (pausado en Robolectric) hasta que se cumpla la condición o pase el plazo
fun idleUntil(millis: Long = 5000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // done is checked after each idle, so posted callbacks have already run; the sleep gives
        // background work such as a download time to advance.
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}
