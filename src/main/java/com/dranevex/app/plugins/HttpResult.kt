/*
 * Holds one response's HTTP status and text, which may be null.
 */
package com.dranevex.app.plugins

data class HttpResult(val status: Int, val body: String?)
