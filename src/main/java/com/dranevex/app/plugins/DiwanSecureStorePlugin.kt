/*
 * Exposes get, set and remove of string values in a secure store to the web layer, and answers
 * each call with either resolve or one fixed error code. Each method first rejects a missing key
 * or value, then runs its store work inside guarded, which turns any exception into a rejection.
 * The store is built lazily on first use, so constructing the plugin never touches it.
 */
package com.dranevex.app.plugins

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

/**
 * Native secure key-value store: `get(key)` / `set(key, value)` /
 * `remove(key)` JS surface with the error codes `KEY_REQUIRED`,
 * `VALUE_REQUIRED`, `KEY_NOT_ALLOWED` and `SECURE_STORE_FAILED`.
 */
@CapacitorPlugin(name = "DiwanSecureStore")
class DiwanSecureStorePlugin : Plugin() {
    private val store: SecureStore by lazy { SecureStore.of(context) }

    @PluginMethod
    fun get(call: PluginCall) {
        val key = call.getString("key")
        // Only an absent or null key is rejected here; an empty string passes through to the
        // store.
        if (key == null) { call.reject("KEY_REQUIRED", "KEY_REQUIRED"); return }
        guarded(call) {
            val res = JSObject()
            // A key with no stored value resolves with an explicit JSON null, so the JS side
            // receives value: null rather than a missing field.
            res.put("value", store.get(key) ?: JSONObject.NULL)
            call.resolve(res)
        }
    }

    @PluginMethod
    fun set(call: PluginCall) {
        val key = call.getString("key")
        if (key == null) { call.reject("KEY_REQUIRED", "KEY_REQUIRED"); return }
        val value = call.getString("value")
        if (value == null) { call.reject("VALUE_REQUIRED", "VALUE_REQUIRED"); return }
        guarded(call) {
            store.set(key, value)
            // A successful sessionToken write releases a pending auth pause.
            if (key == "sessionToken") OutboxState.of(context).clearPausedAuth()
            // Resolve comes after clearPausedAuth, so if that step throws, the call rejects with
            // SECURE_STORE_FAILED even though the value was already written.
            call.resolve()
        }
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        val key = call.getString("key")
        if (key == null) { call.reject("KEY_REQUIRED", "KEY_REQUIRED"); return }
        guarded(call) { store.remove(key); call.resolve() }
    }

    private fun guarded(call: PluginCall, block: () -> Unit) {
        try {
            block()
        } catch (e: KeyNotAllowedException) {
            call.reject("KEY_NOT_ALLOWED", "KEY_NOT_ALLOWED")
        } catch (e: Exception) {
            call.reject("SECURE_STORE_FAILED", "SECURE_STORE_FAILED")
        }
    }
}
