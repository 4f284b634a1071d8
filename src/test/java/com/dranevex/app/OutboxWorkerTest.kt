/*
 * Drives OutboxWorker end to end against the stub HTTPS API. Ops are put through the outbox
 * plugin, the due work is run synchronously, and the test checks the requests the server recorded
 * along with the ids left in the mirror store. The tests cover batches versus single ops,
 * dependency order, a retry that reuses its key, dropping an op on refusal, the auth pause and its
 * release by a new token, the update notice on 426, and the unread notice gated by notification
 * permission.
 */
package com.dranevex.app

import android.Manifest
import android.app.Notification
import com.dranevex.app.plugins.FileMirrorStore
import com.dranevex.app.plugins.OutboxState
import com.dranevex.app.stubs.ApiServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class OutboxWorkerTest {
    private lateinit var run: AppRun
    /**
     * The ids still mirrored, read fresh from the store on each access.
     */
    private val mirror get() = FileMirrorStore.of(run.app).all().map { it.id }.toSet()
    private var seen = 0

    @After fun stop() = run.stop()

    private fun start(token: String = "t1", minVersion: Int = 0, unread: Int = 0) {
        run = AppRun(token = token, minVersion = minVersion, unread = unread)
        run.secure("set", """{"key":"apiBase","value":"https://localhost:${run.api.port}"}""")
        // Always stores t1. With start(token = "t2") the server therefore answers 401 until the
        // test stores t2 itself.
        run.secure("set", """{"key":"sessionToken","value":"t1"}""")
    }

    /** Runs the due outbox work and returns the op requests the API received meanwhile. */
    private fun ship(): List<ApiServerStub.Request> {
        run.runDueWork()
        // seen moves past every request, GETs included, so each call returns only the POSTs made
        // during this run.
        return run.api.requests.drop(seen).also { seen = run.api.requests.size }.filter { it.method == "POST" }
    }

    @Test fun shipsTheMirrorInBatchesAndSingleOps() {
        start()
        val punches = listOf(UUID.randomUUID().toString(), UUID.randomUUID().toString())
        punches.forEach { ok(run.put(it)) }
        ok(run.put(ID2, "attendanceCorrectionCancel", "{}", """{"attendanceCorrectionId":"ac_42"}"""))
        // The two punches share one batch and the cancel op goes alone, in seq order.
        val (batch, cancel) = ship()
        assertEquals("/me/punches/batch", batch.path)
        assertEquals("""{"punches":[{"op":"${punches[0]}"},{"op":"${punches[1]}"}]}""", batch.body)
        // 36 characters is the length of a UUID string, which is what the batch key is.
        assertEquals(36, batch.idempotencyKey!!.length)
        assertEquals(ApiServerStub.Request("POST", "/me/attendance-corrections/ac_42/cancel", ID2, "{}"), cancel)
        assertTrue(mirror.isEmpty())
    }

    @Test fun dependsOnRetryAndRefusalRules() {
        start()
        run.put(ID1)
        run.put(ID2, dependsOn = ID1)
        // In the first run ID2 is held back because ID1 is still mirrored. The work appended by
        // the second put runs afterwards and sends ID2, so the two requests arrive in that order.
        assertEquals(listOf(ID1, ID2).map { """{"punches":[{"op":"$it"}]}""" }, ship().map { it.body })

        run.api.failNext = 503
        run.put(ID1)
        // The 503 keeps ID1 mirrored with its saved batch key. The next run then sends a request
        // equal in path, key and body.
        val failed = ship().single()
        assertEquals(setOf(ID1), mirror)
        assertEquals(failed, ship().single())
        assertTrue(mirror.isEmpty())

        // A 422 is a refusal, so the op is removed without any retry.
        run.api.failNext = 422
        run.put(ID2)
        ship()
        assertTrue(mirror.isEmpty())
    }

    @Test fun unauthorizedPausesUntilANewToken() {
        start(token = "t2")
        run.put(ID1)
        assertEquals(1, ship().size)
        // The worker read t1 and the server wants t2, so the first request got 401.
        assertTrue(OutboxState.of(run.app).pausedAuth)
        run.put(ID2)
        // While paused, no request is sent and ID2 stays queued.
        assertTrue(ship().isEmpty())
        ok(run.secure("set", """{"key":"sessionToken","value":"t2"}"""))
        assertFalse(OutboxState.of(run.app).pausedAuth)
        run.put(UUID.randomUUID().toString())
        // ID1 still has the key saved before its 401 and goes alone. ID2 and the new op share a
        // fresh key, which makes two requests.
        assertEquals(2, ship().size)
        assertTrue(mirror.isEmpty())
    }

    @Test fun tooOldClientIsToldToUpdate() {
        // A minVersion above this build's version code makes the server answer 426.
        start(minVersion = BuildConfig.VERSION_CODE + 1)
        run.put(ID1)
        ship()
        val note = run.notifications.single()
        assertEquals(run.app.getString(R.string.notification_update_text), note.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("diwan://open?path=%2F", run.opened(note).dataString)
        // After a 426 the op stays mirrored for a later run.
        assertEquals(setOf(ID1), mirror)
    }

    @Test fun unreadNotificationsAreAnnounced() {
        start()
        run.put(ID1)
        ship()
        // With an unread count of 0, no notice is posted.
        assertTrue(run.notifications.isEmpty())
        run.api.unreadCount = 3
        shadowOf(run.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        run.put(ID2)
        ship()
        // The count is 3, but with the permission denied the test expects no notice.
        assertTrue(run.notifications.isEmpty())
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        run.put(UUID.randomUUID().toString())
        ship()
        val note = run.notifications.single()
        assertEquals(run.app.getString(R.string.notification_new_text), note.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("diwan://open?path=%2Fme%2Fnotifications", run.opened(note).dataString)
    }
}
