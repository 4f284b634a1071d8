/*
 * Starts the Capacitor bridge with the outbox and secure-store plugins, then checks the system
 * WebView. If its major version is below the build minimum, it shows a dialog that offers that
 * WebView package's store page, either in the store app or in a browser.
 */
package com.dranevex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.webkit.WebViewCompat
import com.dranevex.app.plugins.DiwanOutboxPlugin
import com.dranevex.app.plugins.DiwanSecureStorePlugin
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins are registered before super.onCreate, because that call builds the bridge from
        // the plugins registered so far.
        registerPlugin(DiwanOutboxPlugin::class.java)
        registerPlugin(DiwanSecureStorePlugin::class.java)
        super.onCreate(savedInstanceState)
        warnOldWebView()
    }

    /** Offers the store page of a system WebView whose major version is below MIN_WEBVIEW_MAJOR. */
    private fun warnOldWebView() {
        val pkg = WebViewCompat.getCurrentWebViewPackage(this) ?: return
        // A versionName of "86.0.4240.99" gives 86. A missing or non-numeric prefix skips the
        // warning altogether.
        val major = pkg.versionName?.substringBefore('.')?.toIntOrNull() ?: return
        if (major >= BuildConfig.MIN_WEBVIEW_MAJOR) return
        val open = { base: String -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(base + pkg.packageName))) }
        AlertDialog.Builder(this)
            .setTitle(R.string.old_webview_title)
            .setMessage(R.string.old_webview_body)
            .setPositiveButton(R.string.old_webview_update) { _, _ -> open("market://details?id=") }
            .setNegativeButton(R.string.old_webview_browser) { _, _ -> open("https://play.google.com/store/apps/details?id=") }
            .show()
    }
}
