// Stand-in for the lock SDK vendor's licence server (an outside server that can't be had here).
// It answers LockCmdManager.intSdk on this machine, at the address the app's manifest sets, and
// refuses every key.
package licence

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URL

object LicenceServer {
    private var server: HttpServer? = null

    /** Serves at [address] until the process ends; a second call, or a port already served by it, is a no-op. */
    fun serve(address: String) {
        if (server != null) return
        val url = URL(address)
        try {
            server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
                createContext("/auth") { exchange ->
                    val request = JSONObject(exchange.requestBody.bufferedReader().readText())
                    val body = JSONObject().put("code", 403)
                        .put("msg", "appKey ${request.optString("appKey")} is not licensed").toString().toByteArray()
                    exchange.responseHeaders.add("Content-Type", "application/json")
                    exchange.sendResponseHeaders(403, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
                start()
            }
        } catch (e: BindException) {
            // Already served by this stand-in, started from another Robolectric sandbox.
        }
    }
}
