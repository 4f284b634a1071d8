// Stand-in for the Diwan API server: HTTPS on localhost with a self-signed certificate made at start (keytool).
// It checks the bearer token, answers 426 to a client version below minVersion, records every request, answers
// a repeated Idempotency-Key as it answered the first, answers other requests 200 with a JSON object and serves
// the unread count it holds.
package com.dranevex.app.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class ApiServerStub(port: Int, private val token: String, private val minVersion: Int, @Volatile var unreadCount: Int) {
    data class Request(val method: String, val path: String, val idempotencyKey: String?, val body: String)

    val requests: MutableList<Request> = java.util.Collections.synchronizedList(ArrayList())
    /** Status to answer the next op request with once, in place of its own answer (a server fault, a refusal). */
    @Volatile var failNext = 0
    private val answered = HashMap<String, Pair<Int, String>>()
    private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
    val port get() = server.address.port

    init {
        val ssl = selfSigned()
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { ex ->
            val key = ex.requestHeaders.getFirst("Idempotency-Key")
            val request = Request(ex.requestMethod, ex.requestURI.path, key, String(ex.requestBody.readBytes()))
            requests.add(request)
            val version = ex.requestHeaders.getFirst("X-Diwan-Client")?.substringAfter('/')?.toIntOrNull() ?: 0
            val (status, body) = synchronized(answered) {
                when {
                    ex.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to """{"error":"unauthorized"}"""
                    version < minVersion -> 426 to """{"error":"upgrade_required"}"""
                    request.path == "/me/notifications/unread-count" -> 200 to """{"count":$unreadCount}"""
                    key != null && key in answered -> answered.getValue(key)
                    failNext != 0 -> (failNext to """{"error":"failed"}""").also { failNext = 0 }
                    else -> (200 to """{"ok":true}""").also { if (key != null) answered[key] = it }
                }
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The app's HttpsClient uses the default socket factory: make it trust this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
    }

    fun stop() = server.stop(0)

    private fun selfSigned(): SSLContext {
        val file = File.createTempFile("api", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12",
            "-storepass", PASS, "-alias", "api", "-keyalg", "EC", "-dname", "CN=localhost",
            "-ext", "san=dns:localhost", "-validity", "2").inheritIO().start().waitFor()
        check(made == 0) { "keytool failed" }
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance("SunX509").apply { init(store, PASS.toCharArray()) }
        val trust = TrustManagerFactory.getInstance("PKIX").apply { init(store) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    private companion object {
        const val PASS = "stand-in"
    }
}
