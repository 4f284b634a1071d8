/*
 * Runs the app under Robolectric on the local machine. AppRun installs the test keystore, a
 * synchronous WorkManager, a chosen WebView package and the notification permission, starts the
 * stub API server and launches MainActivity. Tests then send Capacitor bridge messages, run the
 * due outbox work and read the posted notifications. Start replays a message file line by line,
 * printing each answer and the API requests and notices that follow it.
 */
package com.dranevex.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dranevex.app.plugins.OutboxWorker
import com.dranevex.app.stubs.AndroidKeyStoreStub
import com.dranevex.app.stubs.ApiServerStub
import com.getcapacitor.MessageHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch

/** A current system WebView's version: no old-WebView warning. */
const val CURRENT_WEBVIEW = "120.0.6099.230"

/**
 * The app on this machine: the stand-ins of stubs/ in place of the device's keystore, WebView provider and the API,
 * WorkManager's test driver in place of the job scheduler, and MainActivity started as the launcher starts it.
 */
class AppRun(webViewVersion: String = CURRENT_WEBVIEW, port: Int = 0, token: String = "t1", minVersion: Int = 0, unread: Int = 0) {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port, which api.port then reports.
     */
    val api = ApiServerStub(port, token, minVersion, unread)
    val activity: MainActivity
    private var callbackId = 0

    init {
        AndroidKeyStoreStub.install()
        // The synchronous executor runs work on the calling thread once the test driver marks it
        // ready.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Set before the activity starts, because onCreate reads this package for the WebView
        // check.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = webViewVersion })
        // Granted by default; a test can deny it again later.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup() drives the activity through create, start and resume, so the plugins are
        // registered and any WebView dialog is shown.
        activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    /** Calls a plugin as Capacitor's JavaScript does and returns the bridge's answer. */
    fun call(plugin: String, method: String, options: String) =
        post("""{"callbackId":"${++callbackId}","pluginId":"$plugin","methodName":"$method","options":$options}""")

    fun post(message: String): String {
        val webView = activity.bridge.webView
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message)
        // A task queued on the bridge's thread after the message runs only once the call has been
        // handled, so await waits for that.
        CountDownLatch(1).also { done -> activity.bridge.execute { done.countDown() } }.await()
        // Idling the main looper then lets the answer reach the WebView.
        shadowOf(Looper.getMainLooper()).idle()
        // The answer is the last JavaScript the bridge evaluated in the shadow WebView.
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /** Runs the outbox work that is due: its constraints met, a one-time work's delay too, and what it unblocks. */
    fun runDueWork() {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Each work id is run at most once here, so a periodic work that returns to ENQUEUED is
        // not run again.
        val ran = HashSet<UUID>()
        while (true) {
            val due = WorkManager.getInstance(app).getWorkInfosByTag(OutboxWorker::class.java.name).get()
                .filter { it.state == WorkInfo.State.ENQUEUED && ran.add(it.id) }
            // The loop ends when a pass finds no new enqueued work. Work that a finished run
            // unblocked shows up in the next pass.
            if (due.isEmpty()) return
            for (work in due) {
                // Only one-time work has an initial delay to meet, and periodic work has
                // periodicityInfo.
                if (work.periodicityInfo == null) driver.setInitialDelayMet(work.id)
                // With the synchronous executor, the work runs inside this call.
                driver.setAllConstraintsMet(work.id)
            }
        }
    }

    val notifications: List<Notification>
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The intent that the notification's PendingIntent would start.
     */
    fun opened(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    fun stop() {
        // Closing WorkManager's test database lets the next AppRun initialize a fresh one.
        api.stop()
        WorkManagerTestInitHelper.closeWorkDatabase()
    }
}

/** The start: plays the web layer's bridge messages from the file -Dmessages names, one a line. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val p = System.getProperties()
        // Each setting comes from a -D system property with a default. api.port defaults to 8443
        // so that the server has a fixed address.
        val run = AppRun(p.getProperty("webview", CURRENT_WEBVIEW), p.getProperty("api.port", "8443").toInt(),
            p.getProperty("api.token", "t1"), p.getProperty("api.minVersion", "0").toInt(), p.getProperty("api.unread", "0").toInt())
        var requests = 0
        var notes = 0
        println("MainActivity started; API stand-in on https://localhost:${run.api.port}")
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { println("dialog: ${it.findViewById<TextView>(android.R.id.message)?.text}") }
        for (line in File(p.getProperty("messages")).readLines().filter { it.isNotBlank() }) {
            println("web  -> $line")
            println("web  <- ${run.post(line)}")
            // Runs the due work after every message so that each line's effects are printed before
            // the next line.
            run.runDueWork()
            // requests and notes count what has already been printed, so each pass prints only new
            // entries.
            run.api.requests.drop(requests).forEach { println("api  <- ${it.method} ${it.path} key=${it.idempotencyKey} ${it.body}") }
            run.notifications.drop(notes).forEach {
                println("note: ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)} -> ${run.opened(it).data}")
            }
            requests = run.api.requests.size
            notes = run.notifications.size
        }
        run.stop()
    }
}
