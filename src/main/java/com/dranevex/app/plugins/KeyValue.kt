package com.dranevex.app.plugins

/** Minimal string key-value storage. */
interface KeyValue {
    /**
     * Returns null when nothing is stored under key.
     */
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
