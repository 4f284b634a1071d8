/*
 * Robolectric tests of the launched app. Both plugins answer over the bridge. An old WebView gets
 * a dialog whose two buttons open its store page in the store app and in a browser, while a
 * current one gets no dialog. A tapped new-notifications notice opens MainActivity.
 */
package com.dranevex.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dranevex.app.plugins.Notifier
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var run: AppRun

    @After fun stop() = run.stop()

    @Test fun startsAndBothPluginsAnswer() {
        run = AppRun()
        // A fresh install has no apiBase, so get answers with a null value rather than an error.
        assertTrue(run.call("DiwanSecureStore", "get", """{"key":"apiBase"}""").contains(""""data":{"value":null}"""))
        assertTrue(run.call("DiwanOutbox", "retain", """{"ids":[]}""").contains(""""success":true"""))
    }

    @Test fun oldWebViewOffersItsStorePage() {
        run = AppRun(webViewVersion = "86.0.4240.99")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(run.app.getString(R.string.old_webview_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(run.app.getString(R.string.old_webview_body), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        for ((button, uri) in mapOf(
            DialogInterface.BUTTON_POSITIVE to "market://details?id=com.google.android.webview",
            DialogInterface.BUTTON_NEGATIVE to "https://play.google.com/store/apps/details?id=com.google.android.webview",
        )) {
            // The main looper is idled after each click so that the started intent is recorded
            // before it is read.
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(run.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(uri, started.dataString)
        }
    }

    @Test fun currentWebViewShowsNoWarning() {
        run = AppRun(webViewVersion = "87.0.4280.66")
        // The test expects no dialog at all with major version 87, while the test above expects
        // one with 86.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun tappedNotificationOpensTheApp() {
        run = AppRun()
        Notifier.newNotifications(run.app)
        val opened = run.opened(run.notifications.single())
        // The notification intent carries the path URL-encoded, with %2F for each slash.
        assertEquals("diwan://open?path=%2Fme%2Fnotifications", opened.dataString)
        assertEquals(MainActivity::class.java.name, run.app.packageManager.resolveActivity(opened, 0)!!.activityInfo.name)
    }
}
