// Stand-in del portal https://topup-portal.example, que aquí no se puede alcanzar: sirve por HTTP, en un
// puerto de loopback, los ficheros de una carpeta (la página, js/version.json, app/zennerio.apk).
package portal

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class PortalStub(root: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String

    init {
        server.createContext("/") { exchange ->
            // Una carpeta se sirve por su index.html; lo que no existe es un 404
            val file = File(root, exchange.requestURI.path).let { if (it.isDirectory) File(it, "index.html") else it }
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { file.inputStream().use { input -> input.copyTo(it) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        url = "http://localhost:${server.address.port}"
    }

    override fun close() = server.stop(0)
}
