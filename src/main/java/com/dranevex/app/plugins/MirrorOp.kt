package com.dranevex.app.plugins

/** A queued, mirror-eligible request. Values only — path params are individually validated. */
data class MirrorOp(
    val id: String,
    val kind: String, // whitelisted generic key — NEVER a raw method/url
    val body: String, // raw JSON body
    val pathParams: Map<String, String>,
    val dependsOn: String?,
    val seq: Long,
    val batchKey: String? = null,
)
