/*
 * Wraps a web portal in a WebView with pull-to-refresh, a back-button flow that lets the page
 * reset itself before navigating back or confirming exit, and a self-update path. On creation the
 * activity loads the portal and starts a background check that compares a remote version code with
 * the installed one. Accepting the offered update downloads an APK on a worker thread, checks its
 * package name and signing certificates against the installed app, and only then hands it to the
 * system installer. Pages can also call a JavaScript bridge to save a base64 image into the public
 * Pictures folder. The swipe spinner doubles as the page-load indicator, driven by the WebView
 * client callbacks.
 */
package com.zennerio.zennerio

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * Read from a JVM system property with a built-in fallback; the APK link and the version.json
     * address are both built by appending a path to this value, so all of them change together.
     */
    private val PORTAL_URL: String = System.getProperty("portal.url", "https://topup-portal.example")

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        progressBar = findViewById(R.id.progressBar)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            // Ajuste para mantener el WebView entre las barras del sistema
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Edge-to-edge drawing puts content behind the status and navigation bars, so the root
            // is padded by their sizes; the insets are returned unconsumed so child views still
            // receive them.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        swipeRefresh = findViewById(R.id.swipeRefresh)
        webView = findViewById(R.id.webView)
        swipeRefresh.setOnRefreshListener {
            webView.reload()
        }
        webView.webViewClient = object : WebViewClient() {
            // Compared by exact string equality, so only this precise address is diverted; the
            // same link with a query string or fragment loads inside the WebView instead.
            private val APP = "$PORTAL_URL/app/zennerio.apk"
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val urlString = request?.url.toString()
                if (urlString == APP) {
                    // The link is handed to whichever app handles ACTION_VIEW for it, and
                    // returning true keeps the WebView from loading it itself.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
                    view?.context?.startActivity(intent)
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Turning the spinner on here makes it show for every navigation, including link
                // clicks and the initial load, not only for swipe gestures.
                swipeRefresh.isRefreshing = true
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                swipeRefresh.isRefreshing = false // Oculta el indicador de carga
            }
        }
        webView.settings.javaScriptEnabled = true
        // Page scripts reach the bridge under this exact name, for example
        // AndroidInterface.saveImage(dataUrl, "receipt").
        webView.addJavascriptInterface(AndroidInterface(), "AndroidInterface")
        webView.loadUrl(PORTAL_URL)
        // Runs independently of the page load; its result only ever surfaces as a dialog.
        checkForUpdate()
    }

    /**
     * The script is evaluated asynchronously and its result is ignored, so the history check below
     * runs without waiting for it; the script needs the page to define the jQuery function.
     */
    override fun onBackPressed() {
        // Ejecutar el JavaScript para limpiar los datos y cargar el contenido de servicios
        webView.evaluateJavascript("""
            if ($('#cancelBtn').length > 0) {
                // Limpiar los datos del sessionStorage al cancelar
                sessionStorage.clear();
            
                // Cargar el contenido desde operadoras.php en elemento con clase "return"
                $('.return').load('../servicios/');
            }
        """.trimIndent(), null)

        // Back first walks the WebView history; the exit dialog appears only when no earlier page
        // exists. Its neutral button reloads, the negative one just dismisses and the positive one
        // finishes the activity.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            // Si no hay más páginas en el historial, muestra el AlertDialog
            val builder = AlertDialog.Builder(this)

            // Título con color según el tema
            val title = SpannableString("Confirmación")
            // Each span colours the whole string, from index 0 to its length; isDarkTheme is
            // re-evaluated for every span, so all texts follow the current night mode.
            title.setSpan(ForegroundColorSpan(if (isDarkTheme()) {
                ContextCompat.getColor(this, R.color.white)
            } else {
                ContextCompat.getColor(this, R.color.gray)
            }), 0, title.length, 0)

            // Mensaje con color según el tema
            val message = SpannableString("¿Deseas salir de la aplicación?")
            message.setSpan(ForegroundColorSpan(if (isDarkTheme()) {
                ContextCompat.getColor(this, R.color.white)
            } else {
                ContextCompat.getColor(this, R.color.gray)
            }), 0, message.length, 0)

            builder.setTitle(title)
            builder.setMessage(message)

            // Textos de los botones con color según el tema
            val updateText = SpannableString("Actualizar")
            val cancelText = SpannableString("Cancelar")
            val exitText = SpannableString("Salir")

            updateText.setSpan(ForegroundColorSpan(if (isDarkTheme()) {
                ContextCompat.getColor(this, R.color.orange)
            } else {
                ContextCompat.getColor(this, R.color.green)
            }), 0, updateText.length, 0)
            cancelText.setSpan(ForegroundColorSpan(if (isDarkTheme()) {
                ContextCompat.getColor(this, R.color.orange)
            } else {
                ContextCompat.getColor(this, R.color.green)
            }), 0, cancelText.length, 0)
            exitText.setSpan(ForegroundColorSpan(if (isDarkTheme()) {
                ContextCompat.getColor(this, R.color.orange)
            } else {
                ContextCompat.getColor(this, R.color.green)
            }), 0, exitText.length, 0)

            // Botón neutro para Actualizar
            builder.setNeutralButton(updateText) { _, _ ->
                webView.reload() // Recargar la página
            }

            builder.setNegativeButton(cancelText) { dialog, _ ->
                dialog.dismiss() // Cerrar el diálogo
            }

            builder.setPositiveButton(exitText) { _, _ ->
                finish() // Cerrar la actividad (aplicación)
            }

            val dialog = builder.create()
            dialog.show()
        }
    }

    // Función para verificar si el tema actual es oscuro
    private fun isDarkTheme(): Boolean {
        // Keeps only the night bits of uiMode; both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // count as light.
        val currentNightMode = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
        return currentNightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES
    }

    private fun checkForUpdate() {
        // Network access must stay off the main thread. Any failure, such as no connection,
        // malformed JSON or a missing key, is only printed, so no dialog appears.
        Thread {
            try {
                val url = URL("$PORTAL_URL/js/version.json")
                val response = url.openConnection().getInputStream().bufferedReader().use { it.readText() }
                val json = JSONObject(response)

                // version.json must hold an integer latestVersionCode and a string downloadUrl.
                // Example: latestVersionCode 12 against an installed versionCode of 11 gives 12 >
                // 11 and shows the dialog, while 11 or lower shows nothing.
                val latestVersionCode = json.getInt("latestVersionCode")
                val downloadUrl = json.getString("downloadUrl")

                val currentVersion = packageManager.getPackageInfo(packageName, 0).longVersionCode

                if (latestVersionCode > currentVersion) {
                    // Dialogs can only be built and shown on the UI thread, so the result is
                    // posted back from the worker.
                    runOnUiThread {
                        AlertDialog.Builder(this)
                            .setTitle("Actualización disponible")
                            .setMessage("Hay una nueva versión disponible de la aplicación.\n¿Deseas actualizar ahora?")
                            .setPositiveButton("Actualizar") { _, _ ->
                                downloadAndInstallApk(downloadUrl)
                            }
                            .setNegativeButton("Cancelar", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    private fun downloadAndInstallApk(downloadUrl: String) {
        // Wrapping everything in runOnUiThread makes the method callable from any thread. The
        // dialog cannot be cancelled, so it closes only through the success or failure branch
        // below.
        runOnUiThread {
            // Crear el layout personalizado
            val dialogView = layoutInflater.inflate(R.layout.dialog_update_progress, null)
            val progressBarDialog = dialogView.findViewById<ProgressBar>(R.id.progressBarDialog)
            val progressText = dialogView.findViewById<TextView>(R.id.progressText)

            // Crear el diálogo
            val dialog = AlertDialog.Builder(this)
                .setTitle("Actualizando...")
                .setView(dialogView)
                .setCancelable(false)
                .create()

            dialog.show()

            // Descargar el APK en un hilo secundario
            Thread {
                try {
                    val url = URL(downloadUrl)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connect()

                    // contentLength is -1 when the server sends no length, which disables the
                    // percentage updates below.
                    val totalSize = connection.contentLength
                    val inputStream = connection.inputStream
                    // Always the same name in the app-specific external directory, so each
                    // download replaces the previous file.
                    val file = File(getExternalFilesDir(null), "update.apk")
                    val outputStream = FileOutputStream(file)

                    try {
                        val buffer = ByteArray(1024)
                        var bytesRead: Int
                        var totalBytesRead = 0

                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            totalBytesRead += bytesRead
                            outputStream.write(buffer, 0, bytesRead)

                            // Solo se muestra el porcentaje si el servidor informa el tamaño
                            if (totalSize > 0) {
                                // The multiplication is done in Long to avoid Int overflow:
                                // 30,000,000 bytes × 100 exceeds Int.MAX_VALUE. With a total of
                                // 40,000,000 bytes that reading gives 75. One UI update is posted
                                // per 1 KB chunk.
                                val progress = (totalBytesRead * 100L / totalSize).toInt()
                                runOnUiThread {
                                    progressBarDialog.progress = progress
                                    progressText.text = "Descargando... $progress%"
                                }
                            }
                        }

                        outputStream.flush()
                    } finally {
                        // Cerrar los flujos y la conexión también si la descarga falla
                        outputStream.close()
                        inputStream.close()
                        connection.disconnect()
                    }

                    // Verificar que el APK pertenece a esta aplicación y tiene la misma firma
                    if (!isSignedLikeInstalledApp(file)) {
                        // A mismatched file is removed before throwing, so the catch below closes
                        // the dialog and shows the error toast.
                        file.delete()
                        throw SecurityException("La firma del APK descargado no coincide")
                    }

                    runOnUiThread {
                        dialog.dismiss() // Cerrar diálogo
                        // The authority must match a FileProvider whose configured paths cover the
                        // external files directory; otherwise getUriForFile throws
                        // IllegalArgumentException.
                        val apkUri = FileProvider.getUriForFile(
                            this,
                            "$packageName.provider",
                            file
                        )

                        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                            data = apkUri
                            // The installer receives a content URI rather than a file path, so it
                            // needs this read grant to open the APK.
                            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        }
                        startActivity(intent)
                    }

                } catch (e: Exception) {
                    runOnUiThread {
                        dialog.dismiss()
                        Toast.makeText(this, "Error al descargar actualización", Toast.LENGTH_LONG).show()
                    }
                    e.printStackTrace()
                }
            }.start()
        }
    }

    /**
     * Parses the downloaded archive and requires its package name to equal this app's. For a
     * single signer it uses the signing certificate history, which includes certificates replaced
     * by key rotation. Every certificate currently signing the installed app must appear in that
     * set. Example: installed signed by B after rotating from A, archive history {A, B} contains
     * {B}, so the result is true. Any null along the way or an empty installed set gives false.
     */
    private fun isSignedLikeInstalledApp(file: File): Boolean {
        val flags = PackageManager.GET_SIGNING_CERTIFICATES
        val archive = packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
        if (archive.packageName != packageName) return false
        val archiveInfo = archive.signingInfo ?: return false
        val archiveCerts: Set<Signature> = (if (archiveInfo.hasMultipleSigners()) {
            archiveInfo.apkContentsSigners
        } else {
            archiveInfo.signingCertificateHistory
        })?.toSet() ?: return false
        val installedCerts = packageManager.getPackageInfo(packageName, flags)
            .signingInfo?.apkContentsSigners?.toSet() ?: return false
        return installedCerts.isNotEmpty() && archiveCerts.containsAll(installedCerts)
    }

    // Interfaz para comunicarse desde JavaScript
    inner class AndroidInterface {
        /**
         * Bridge methods are called on a WebView background thread, which is why both toasts are
         * posted with runOnUiThread.
         */
        @JavascriptInterface
        fun saveImage(base64: String, fileName: String) {
            try {
                // Eliminar el prefijo si es necesario (por si se usa toDataURL con "data:image/png;base64,")
                val pureBase64 = base64.substringAfter(",")

                // Decodificar el Base64 a bytes de imagen
                val imageData = Base64.decode(pureBase64, Base64.DEFAULT)
                // substringAfter(",") returns the whole string when there is no comma, so bare
                // base64 and data URLs both work. Invalid base64 makes decode throw, and bytes
                // that are not an image make decodeByteArray return null; both end in the error
                // toast.
                val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                    ?: throw IllegalArgumentException("Los datos no son una imagen")

                // Guardar en Pictures/ZenneRio
                val picturesDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ZenneRio")
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs()
                }

                // ".png" is always appended. Canonical paths resolve "..", so a name like "../x"
                // or "sub/x" gets a parent other than the ZenneRio folder and is rejected.
                val imageFile = File(picturesDir, "$fileName.png")
                // El nombre viene de la página: la imagen debe quedar dentro de Pictures/ZenneRio
                if (imageFile.canonicalFile.parentFile != picturesDir.canonicalFile) {
                    throw SecurityException("Nombre de imagen no válido: $fileName")
                }
                val fos = FileOutputStream(imageFile)
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
                fos.close()

                // Agregar la imagen a la galería
                val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                mediaScanIntent.data = Uri.fromFile(imageFile)
                // The scanner broadcast asks the media store to index the new file so it shows up
                // in gallery apps.
                this@MainActivity.sendBroadcast(mediaScanIntent)

                // Notificar al usuario
                runOnUiThread {
                    // The toast shows the name as the page passed it, without the ".png"
                    // extension.
                    Toast.makeText(applicationContext, "Imagen guardada en la Galería: $fileName", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "Error al guardar imagen", Toast.LENGTH_SHORT).show()
                }
                e.printStackTrace()
            }
        }
    }
}
