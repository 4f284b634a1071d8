package com.dranevex.app.plugins

import java.io.IOException

/** Minimal HTTP transport used by the worker logic. */
interface Http {
    /** Returns the status + body, or throws IOException on transport failure. */
    @Throws(IOException::class)
    fun request(method: String, path: String, body: String?, idempotencyKey: String?): HttpResult
}
