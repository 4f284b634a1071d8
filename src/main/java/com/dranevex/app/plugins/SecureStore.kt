package com.dranevex.app.plugins

import android.content.Context
import android.util.Base64

/** Key-value store for the allowed keys only; each value is sealed, never kept in cleartext. */
class SecureStore(private val kv: KeyValue, private val sealer: Sealer) {
    fun get(key: String): String? =
        kv.get(allowed(key))?.let { String(sealer.open(Base64.decode(it, Base64.NO_WRAP)), Charsets.UTF_8) }

    fun set(key: String, value: String) =
        kv.put(allowed(key), Base64.encodeToString(sealer.seal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP))

    fun remove(key: String) = kv.remove(allowed(key))

    private fun allowed(key: String): String = if (key in KEYS) key else throw KeyNotAllowedException(key)

    companion object {
        /** sessionToken: the API bearer token; apiBase: the API's base URL, known only to the web layer. */
        val KEYS = setOf("sessionToken", "apiBase")

        fun of(context: Context) = SecureStore(PrefsKeyValue.of(context, "diwan_secure"), KeystoreSealer("diwan_secure"))
    }
}
