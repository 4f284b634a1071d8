/*
 * Sends a single request to apiBase plus path over HTTPS, with bearer-token and client-version
 * headers, and returns the status with the response text. A URL that does not open an HTTPS
 * connection throws IOException before any request is made. Redirects are not followed and caching
 * is off. The connection is disconnected in finally, whether the request succeeds or fails.
 */
package com.dranevex.app.plugins

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class HttpsClient(
    private val apiBase: String,
    private val token: String,
    private val versionCode: Int,
) : Http {
    @Throws(IOException::class)
    override fun request(method: String, path: String, body: String?, idempotencyKey: String?): HttpResult {
        val conn = URL(apiBase + path).openConnection() as? HttpsURLConnection
            ?: throw IOException("not_https")
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("X-Diwan-Client", "android/$versionCode")
            if (idempotencyKey != null) conn.setRequestProperty("Idempotency-Key", idempotencyKey)
            if (body != null) {
                val bytes = body.toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // The fixed length is the UTF-8 byte count, not the character count; for example,
                // "é" counts as 2 bytes.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val status = conn.responseCode
            // errorStream can be null, which is why the body becomes null through text?.use.
            val text = if (status >= 400) conn.errorStream else conn.inputStream
            return HttpResult(status, text?.use { it.readBytes().toString(Charsets.UTF_8) })
        } finally {
            conn.disconnect()
        }
    }

    private companion object {
        /**
         * 30 seconds, applied separately to connecting and to reading.
         */
        const val TIMEOUT_MS = 30_000
    }
}
