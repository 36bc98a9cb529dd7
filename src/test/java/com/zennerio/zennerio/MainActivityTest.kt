/*
 * Drives MainActivity in Robolectric against a local HTTP portal served from a temporary folder,
 * checking the WebView setup, refresh, navigation and back handling, the exit and update dialogs,
 * the signed update download and the image-saving JavaScript bridge. Each test writes the files it
 * needs with serve before launch, because the dialogs only appear when js/version.json is there at
 * start. Shadows replace the gestures, JavaScript calls and package manager data that the tests
 * cannot produce for real.
 */
package com.zennerio.zennerio

import android.app.Activity
import android.content.DialogInterface.*
import android.content.Intent
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import portal.PortalStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The portal's document root, empty for each test, so any path a test does not serve answers
     * 404.
     */
    @get:Rule val site = TemporaryFolder()
    private lateinit var portal: PortalStub

    /**
     * A fresh portal on a free port for every test; the tests expect the WebView to load exactly
     * this portal.url.
     */
    @Before fun startPortal() {
        portal = PortalStub(site.root)
        System.setProperty("portal.url", portal.url)
    }

    @After fun stopPortal() = portal.close()

    /**
     * setup() runs the activity through create, start and resume, so the WebView has already
     * loaded and the version check has started.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val Activity.webView get() = findViewById<WebView>(R.id.webView)
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun serve(path: String, text: String) = File(site.root, path).apply { parentFile.mkdirs() }.writeText(text)
    /**
     * Reads the first ForegroundColorSpan on the first character; text that is not Spanned or has
     * no span makes the test fail with an exception.
     */
    private fun colourOf(text: CharSequence) = (text as Spanned).getSpans(0, 1, ForegroundColorSpan::class.java)[0].foregroundColor

    @Test fun opensPortalWithBridgeAndInsets() {
        val activity = launch()
        val main = activity.findViewById<View>(R.id.main)
        assertNotNull(activity.findViewById<ProgressBar>(R.id.progressBar))
        assertTrue(activity.webView.parent is SwipeRefreshLayout && activity.webView.settings.javaScriptEnabled)
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("AndroidInterface"))
        assertEquals(portal.url, shadowOf(activity.webView).lastLoadedUrl)

        // Insets of 1, 2, 3 and 4 on the system bars must end up as left, top, right and bottom
        // padding of the root view.
        ViewCompat.dispatchApplyWindowInsets(main, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build())
        assertEquals(listOf(1, 2, 3, 4), listOf(main.paddingLeft, main.paddingTop, main.paddingRight, main.paddingBottom))
    }

    @Test fun pageLoadTogglesRefreshIndicator() {
        val activity = launch()
        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val client = shadowOf(activity.webView).webViewClient
        client.onPageStarted(activity.webView, portal.url, null)
        assertTrue(swipeRefresh.isRefreshing)
        client.onPageFinished(activity.webView, portal.url)
        assertFalse(swipeRefresh.isRefreshing)
    }

    @Test fun pullToRefreshReloads() {
        val activity = launch()
        // El gesto de refrescar entrega el refresco al listener que registró la app
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(activity.findViewById(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test fun apkLinkOpensOutsideOtherLinksStay() {
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient
        // The proxy answers only getUrl; any other method returns null, which throws for methods
        // with a primitive result.
        fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
            if (method.name == "getUrl") Uri.parse(url) else null
        } as WebResourceRequest

        // An ordinary portal page stays in the WebView and starts no activity; an .apk link is
        // taken over and handed to ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("${portal.url}/recargas")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("${portal.url}/app/zennerio.apk")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "${portal.url}/app/zennerio.apk", intent.action to intent.dataString)
    }

    @Test fun backCleansUpThenGoesBackOrAsksToExit() {
        val activity = launch()
        val web = shadowOf(activity.webView)
        // With history, back first clears sessionStorage through JavaScript and then goes back one
        // page without any dialog.
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertTrue(web.lastEvaluatedJavascript.contains("sessionStorage.clear()"))
        assertEquals(1, web.goBackInvocations)
        assertNull(latestDialog())

        web.setCanGoBack(false)
        // Presses back and returns the dialog that appears; !! fails the test when none is shown.
        fun exitDialog() = activity.onBackPressed().let { latestDialog()!! }
        val dialog = exitDialog()
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
        assertEquals("Confirmación", title.toString())
        // In the day theme the title is gray and the Salir button green.
        assertEquals(ContextCompat.getColor(activity, R.color.gray), colourOf(title))
        assertEquals(ContextCompat.getColor(activity, R.color.green), colourOf(dialog.getButton(BUTTON_POSITIVE).text))
        assertEquals(listOf("Actualizar", "Cancelar", "Salir"),
            listOf(BUTTON_NEUTRAL, BUTTON_NEGATIVE, BUTTON_POSITIVE).map { dialog.getButton(it).text.toString() })

        // Button clicks are delivered through the main looper, so the idle is needed before
        // counting the reload from Actualizar and checking that Cancelar closed without finishing.
        dialog.getButton(BUTTON_NEUTRAL).performClick()
        exitDialog().getButton(BUTTON_NEGATIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertEquals(1, web.reloadInvocations)
        assertFalse(latestDialog()!!.isShowing || activity.isFinishing)
        exitDialog().getButton(BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertTrue(activity.isFinishing)
    }

    @Test fun exitDialogUsesDarkThemeColours() {
        // The +night qualifier loads night resources, where the Salir button turns orange.
        RuntimeEnvironment.setQualifiers("+night")
        val activity = launch()
        activity.onBackPressed()
        assertEquals(ContextCompat.getColor(activity, R.color.orange), colourOf(latestDialog()!!.getButton(BUTTON_POSITIVE).text))
    }

    @Test fun updateDialogOnlyForNewerVersion() {
        // Neither version code 1 nor unreadable JSON may offer an update; each negative case waits
        // the full second.
        for (answer in listOf("""{"latestVersionCode": 1, "downloadUrl": "x"}""", "no es json")) {
            serve("js/version.json", answer)
            launch()
            assertFalse(idleUntil(1000) { latestDialog() != null })
        }
        // Code 2 must offer the update, so installed code 1 counts as current.
        serve("js/version.json", """{"latestVersionCode": 2, "downloadUrl": "x"}""")
        launch()
        assertTrue(idleUntil { latestDialog() != null })
        assertEquals("Actualización disponible", latestDialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
    }

    // Pulsa Actualizar en el diálogo que ofrece el portal, con el APK firmado como se indica
    private fun downloadUpdate(signature: Signature, packageName: String = "com.zennerio.zennerio"): Pair<Activity, File> {
        // 4000 bytes that are not a real APK; signature and package come from setDeviceSignatures,
        // not from the file.
        serve("app/zennerio.apk", "APK ".repeat(1000))
        serve("js/version.json", """{"latestVersionCode": 2, "downloadUrl": "${portal.url}/app/zennerio.apk"}""")
        val activity = launch()
        // The installed app always carries the same signature, so the argument alone decides
        // whether the download matches.
        setDeviceSignatures(activity, Signature("5a52"), signature, packageName)
        assertTrue(idleUntil { latestDialog() != null })
        latestDialog()!!.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        // The same path that setDeviceSignatures registered archive info for.
        return activity to File(activity.getExternalFilesDir(null), "update.apk")
    }

    @Test fun downloadsAndInstallsUpdateSignedLikeTheApp() {
        val (activity, apk) = downloadUpdate(Signature("5a52"))
        val progress = latestDialog()!!.findViewById<TextView>(R.id.progressText)!!
        // The download runs off the main thread, so the install request is awaited by polling.
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val install = shadowOf(activity).nextStartedActivity
        // The install goes through a content URI of the app's FileProvider authority, package name
        // plus .provider.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE to "com.zennerio.zennerio.provider", install.action to install.data!!.authority)
        assertArrayEquals(File(site.root, "app/zennerio.apk").readBytes(), apk.readBytes())
        assertEquals("Descargando... 100%", progress.text)
    }

    @Test fun rejectsUpdateWithOtherSignatureOrPackage() {
        // A wrong signature with the right package and the right signature with a wrong package
        // must both end in the error toast, no kept file and no install.
        for ((signature, packageName) in listOf(Signature("0bad") to "com.zennerio.zennerio", Signature("5a52") to "com.otra.app")) {
            val (activity, apk) = downloadUpdate(signature, packageName)
            assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Error al descargar actualización" })
            assertFalse(apk.exists())
            assertNull(shadowOf(activity).nextStartedActivity)
            // Without these resets the previous toast and dialog would satisfy the next
            // iteration's checks at once.
            ShadowToast.reset()
            ShadowDialog.reset()
        }
    }

    @Test fun savesPageImageToGallery() {
        ShadowBitmapFactory.setAllowInvalidImageData(false) // como el dispositivo: lo que no es imagen no decodifica
        val activity = launch()
        // Called directly, as the page's JavaScript would through AndroidInterface.
        val bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidInterface") as MainActivity.AndroidInterface
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A 3×3 PNG as a data URL must be written as Pictures/ZenneRio/recibo.png, announced by a
        // broadcast with the file URI and confirmed by a toast.
        bridge.saveImage("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "recibo")
        shadowOf(activity.mainLooper).idle()
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ZenneRio/recibo.png")
        assertNotNull(BitmapFactory.decodeFile(file.path))
        assertEquals(Uri.fromFile(file), shadowOf(activity.application).broadcastIntents.last().data)
        assertEquals("Imagen guardada en la Galería: recibo", ShadowToast.getTextOfLatestToast())

        // A name with a parent-directory step must not create fuera.png outside the ZenneRio
        // folder.
        bridge.saveImage(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "../fuera")
        shadowOf(activity.mainLooper).idle()
        assertFalse(File(file.parentFile.parentFile, "fuera.png").exists())

        // Bytes that do not decode as an image must end in the error toast.
        bridge.saveImage(Base64.encodeToString("no es imagen".toByteArray(), Base64.NO_WRAP), "texto")
        shadowOf(activity.mainLooper).idle()
        assertEquals("Error al guardar imagen", ShadowToast.getTextOfLatestToast())
    }
}
