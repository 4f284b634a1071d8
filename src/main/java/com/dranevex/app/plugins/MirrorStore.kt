package com.dranevex.app.plugins

import java.io.IOException
import org.json.JSONException

/** Ordered persistence for the mirror queue. */
interface MirrorStore {
    fun all(): List<MirrorOp>

    /**
     * Callers must handle write and JSON encoding failures.
     */
    @Throws(IOException::class, JSONException::class)
    fun save(ops: List<MirrorOp>)

    fun remove(ids: Collection<String>)
}
