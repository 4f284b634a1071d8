/*
 * Adapts a named private SharedPreferences file to KeyValue. An absent key reads as null. Each put
 * and remove opens its own editor and uses commit rather than apply, so the caller blocks on the
 * write.
 */
package com.dranevex.app.plugins

import android.content.Context
import android.content.SharedPreferences

/** KeyValue over a private SharedPreferences file; writes are committed before returning. */
class PrefsKeyValue(private val prefs: SharedPreferences) : KeyValue {
    override fun get(key: String): String? = prefs.getString(key, null)
    override fun put(key: String, value: String) { prefs.edit().putString(key, value).commit() }
    override fun remove(key: String) { prefs.edit().remove(key).commit() }

    companion object {
        fun of(context: Context, name: String) = PrefsKeyValue(context.getSharedPreferences(name, Context.MODE_PRIVATE))
    }
}
