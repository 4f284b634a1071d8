package com.dranevex.app.plugins

import android.content.Context

/** Outbox state that outlives a run: the auth pause set on a 401 until a new sessionToken is set. */
class OutboxState(private val kv: KeyValue) {
    var pausedAuth: Boolean
        get() = kv.get(PAUSED_AUTH) != null
        set(value) = if (value) kv.put(PAUSED_AUTH, "1") else kv.remove(PAUSED_AUTH)

    fun clearPausedAuth() { pausedAuth = false }

    fun clear() = clearPausedAuth()

    companion object {
        private const val PAUSED_AUTH = "pausedAuth"

        fun of(context: Context) = OutboxState(PrefsKeyValue.of(context, "diwan_outbox_state"))
    }
}
