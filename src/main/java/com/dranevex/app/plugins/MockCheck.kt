package com.dranevex.app.plugins

import android.os.Build

/**
 * Mock-location probe: the location's own mock flag counts, and so does the global
 * `Settings.Secure.ALLOW_MOCK_LOCATION` setting when it is "1".
 */
object MockCheck {
    /** Android 12 — where Location.isMock shipped. */
    const val API_IS_MOCK = Build.VERSION_CODES.S

    fun isMock(
        sdkInt: Int,
        isMock: () -> Boolean,
        isFromMockProvider: () -> Boolean,
        allowMockSetting: String?,
    ): Boolean {
        // Only one probe is invoked: isMock on API 31 and above, isFromMockProvider below that.
        val reported = if (sdkInt >= API_IS_MOCK) isMock() else isFromMockProvider()
        // A null setting, or any value other than "1", adds nothing.
        return reported || allowMockSetting == "1"
    }
}
