package com.dranevex.app.plugins

/**
 * Pure mobile-side gate + format validation. Mobile refuses anything malformed and keeps
 * arbitrary ids out of URLs.
 */
object MirrorRules {
    /**
     * Accepts only the 8-4-4-4-12 hex id shape, in either case.
     */
    private val ID = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    private val PARAM_VALUE = Regex("^[A-Za-z0-9_-]{1,64}$")
    const val MAX_BODY_CHARS = 256 * 1024

    /** Non-null = refused; value is the reason code. */
    fun refusal(id: String, kind: String, body: String, pathParams: Map<String, String>, dependsOn: String?): String? {
        if (!ID.matches(id)) return "BAD_ID"
        if (dependsOn != null && !ID.matches(dependsOn)) return "BAD_ID"
        val spec = OpKinds.ALL[kind] ?: return "KIND_NOT_ALLOWED"
        if (!spec.inBackground) return "KIND_NOT_ALLOWED"
        // The key set must match exactly, so both missing and extra params are refused.
        if (pathParams.keys != spec.pathParams.toSet()) return "BAD_PATH_PARAMS"
        // Values of 1–64 URL-safe characters cannot carry slashes or query text into the path.
        if (pathParams.values.any { !PARAM_VALUE.matches(it) }) return "BAD_PATH_PARAMS"
        val trimmed = body.trim()
        // This is a shape check only; the JSON is never parsed.
        if (trimmed.length > MAX_BODY_CHARS || !trimmed.startsWith("{") || !trimmed.endsWith("}")) {
            return "BAD_BODY"
        }
        return null
    }
}
