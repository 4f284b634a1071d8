/*
 * Lists every request kind by key, each with its HTTP method and a path template. Spec derives the
 * placeholder names and the background-eligibility flag from its own fields, and MirrorRules looks
 * up kinds here to validate queued operations.
 */
package com.dranevex.app.plugins

/** The allowed request shapes. Dynamic ids substitute placeholders. */
object OpKinds {
    data class Spec(
        val method: String,
        val path: String, // placeholders like {punchId}
        val batch: Int,
        val batchField: String? = null,
        val multipart: Boolean = false,
        // Station endpoints are never mirror-eligible (see inBackground).
        val station: Boolean = false,
    ) {
        /**
         * Recomputed on each access; for example, "/me/leave-requests/{leaveRequestId}/cancel"
         * gives ["leaveRequestId"], and a path with no braces gives an empty list.
         */
        val pathParams: List<String> get() = PARAM.findAll(path).map { it.groupValues[1] }.toList()
        /**
         * Of the entries in ALL, only punchSelfie (multipart) and stationPunch (station) are
         * false.
         */
        val inBackground: Boolean get() = !multipart && !station
    }

    /**
     * \w+ limits placeholder names to letters, digits and underscores.
     */
    private val PARAM = Regex("\\{(\\w+)\\}")

    /**
     * linkedMapOf keeps the insertion order when iterating, and lookups by kind key come from
     * MirrorRules.refusal.
     */
    val ALL = linkedMapOf(
        "punch" to Spec("POST", "/me/punches/batch", 50, batchField = "punches"),
        "punchSelfie" to Spec("PUT", "/me/punches/{punchId}/selfie", 1, multipart = true),
        "attendanceCorrection" to Spec("POST", "/me/attendance-corrections", 1),
        "attendanceCorrectionCancel" to Spec("POST", "/me/attendance-corrections/{attendanceCorrectionId}/cancel", 1),
        "leaveRequest" to Spec("POST", "/me/leave-requests", 1),
        "leaveRequestWithdraw" to Spec("POST", "/me/leave-requests/{leaveRequestId}/withdraw", 1),
        "leaveRequestCancel" to Spec("POST", "/me/leave-requests/{leaveRequestId}/cancel", 1),
        "kioskPin" to Spec("PUT", "/me/kiosk-pin", 1),
        // Station punches.
        "stationPunch" to Spec("POST", "/station/punches/batch", 50, batchField = "punches", station = true),
    )
}
