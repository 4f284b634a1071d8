/*
 * Robolectric tests of both plugins through the bridge, and of the code beneath them. They cover
 * the secure store's round trip, sealed storage and refusals, and the outbox's put with its
 * mirror, seq numbering, scheduling and refusals. They also cover retain, clear, the mirror store
 * dropping a file whose sealed bytes were changed, and MockCheck's choice by API level. The
 * top-level helpers build plugin calls and check the bridge's answers by substring, and the other
 * test files use them too.
 */
package com.dranevex.app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dranevex.app.plugins.FileMirrorStore
import com.dranevex.app.plugins.KeystoreSealer
import com.dranevex.app.plugins.MirrorOp
import com.dranevex.app.plugins.MockCheck
import com.dranevex.app.plugins.OutboxState
import com.dranevex.app.stubs.AndroidKeyStoreStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Both ids are valid UUIDs. put refuses an id or dependsOn that is not one, as putRefusals shows.
 */
const val ID1 = "0f8c2a5e-1b7d-4c3e-9a21-5d6e7f809a1b"
const val ID2 = "6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"

/**
 * The default body is escaped because it sits inside a JSON string. dependsOn is added only when
 * it is given.
 */
fun AppRun.put(id: String, kind: String = "punch", body: String = """{\"op\":\"$id\"}""", params: String = "{}", dependsOn: String? = null) =
    call("DiwanOutbox", "put", """{"id":"$id","kind":"$kind","body":"$body","pathParams":$params${dependsOn?.let { ""","dependsOn":"$it"""" } ?: ""}}""")

fun AppRun.secure(method: String, options: String) = call("DiwanSecureStore", method, options)

/**
 * The whole answer is the assertion message, so a failure shows what the bridge returned.
 */
fun ok(answer: String) = assertTrue(answer, answer.contains(""""success":true"""))

/**
 * Matches the code field of the plugin's refusal answer.
 */
fun refused(code: String, answer: String) = assertTrue(answer, answer.contains(""""code":"$code""""))

@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    private lateinit var run: AppRun
    private val mirror get() = FileMirrorStore.of(run.app).all().sortedBy { it.seq }

    // The guard is needed because two tests here never create an AppRun.
    @After fun stop() { if (::run.isInitialized) run.stop() }

    @Test fun secureStoreKeepsSealedValues() {
        run = AppRun()
        ok(run.secure("set", """{"key":"sessionToken","value":"token-in-the-clear"}"""))
        assertTrue(run.secure("get", """{"key":"sessionToken"}""").contains(""""value":"token-in-the-clear""""))
        // Reads the raw preferences file behind SecureStore: only the key name appears, and no
        // stored value contains the cleartext.
        val prefs = run.app.getSharedPreferences("diwan_secure", 0).all
        assertEquals(setOf("sessionToken"), prefs.keys)
        assertFalse(prefs.values.joinToString().contains("token-in-the-clear"))
        ok(run.secure("remove", """{"key":"sessionToken"}"""))
        assertTrue(run.secure("get", """{"key":"sessionToken"}""").contains(""""value":null"""))
    }

    @Test fun secureStoreRefusals() {
        run = AppRun()
        refused("KEY_REQUIRED", run.secure("get", "{}"))
        refused("VALUE_REQUIRED", run.secure("set", """{"key":"apiBase"}"""))
        refused("KEY_NOT_ALLOWED", run.secure("set", """{"key":"password","value":"x"}"""))
        refused("KEY_NOT_ALLOWED", run.secure("get", """{"key":"password"}"""))
    }

    @Test fun putMirrorsTheOpAndSchedulesShipping() {
        run = AppRun()
        ok(run.put(ID1))
        ok(run.put(ID2, "attendanceCorrectionCancel", "{}", """{"attendanceCorrectionId":"ac_42"}"""))
        // seq starts at 1 and rises by one per put, in put order.
        assertEquals(listOf(ID1 to 1L, ID2 to 2L), mirror.map { it.id to it.seq })
        assertEquals(mapOf("attendanceCorrectionId" to "ac_42"), mirror[1].pathParams)
        val soon = WorkManager.getInstance(run.app).getWorkInfosForUniqueWork("outbox-soon").get()
        // Every put enqueues the unique outbox-soon work.
        assertTrue(soon.any { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test fun putRefusals() {
        run = AppRun()
        // Each refusal below trips one check: a non-UUID id or dependsOn, a kind the outbox does
        // not take even when given params, missing or path-escaping params, and a body that is not
        // a JSON object.
        refused("BAD_ID", run.put("op-1"))
        refused("BAD_ID", run.put(ID1, dependsOn = "op-0"))
        refused("KIND_NOT_ALLOWED", run.put(ID1, "stationPunch"))
        refused("KIND_NOT_ALLOWED", run.put(ID1, "punchSelfie", params = """{"punchId":"p1"}"""))
        refused("BAD_PATH_PARAMS", run.put(ID1, "attendanceCorrectionCancel", params = "{}"))
        refused("BAD_PATH_PARAMS", run.put(ID1, "attendanceCorrectionCancel", params = """{"attendanceCorrectionId":"a/../b"}"""))
        refused("BAD_BODY", run.put(ID1, body = "[1]"))
        refused("BAD_BODY", run.put(ID1, body = "{not json}"))
        // No refused put leaves anything behind in the mirror.
        assertTrue(mirror.isEmpty())
    }

    @Test fun retainKeepsOnlyTheNamedOps() {
        run = AppRun()
        run.put(ID1)
        run.put(ID2)
        // Every op not named in ids is removed.
        ok(run.call("DiwanOutbox", "retain", """{"ids":["$ID2"]}"""))
        assertEquals(listOf(ID2), mirror.map { it.id })
    }

    @Test fun clearWipesTheMirrorAndTheAuthPause() {
        run = AppRun()
        run.put(ID1)
        // Sets the pause directly, without any 401, to check that clear resets it.
        OutboxState.of(run.app).pausedAuth = true
        ok(run.call("DiwanOutbox", "clear", "{}"))
        assertTrue(mirror.isEmpty())
        assertFalse(OutboxState.of(run.app).pausedAuth)
    }

    @Test fun changedOpFileIsDroppedUnread() {
        // This test builds the store without an AppRun, so it has to install the keystore itself.
        AndroidKeyStoreStub.install()
        val dir = File(System.getProperty("java.io.tmpdir"), "mirror-${System.nanoTime()}")
        val store = FileMirrorStore(dir, KeystoreSealer("test"))
        store.save(listOf(MirrorOp(ID1, "punch", "{}", emptyMap(), null, 1), MirrorOp(ID2, "punch", "{}", emptyMap(), null, 2)))
        val file = File(dir, "$ID1.op")
        // Changes one byte of the sealed file. all() then skips that op and deletes its file.
        file.writeBytes(file.readBytes().also { it[20] = (it[20] + 1).toByte() })
        assertEquals(listOf(ID2), store.all().map { it.id })
        assertFalse(file.exists())
        dir.deleteRecursively()
    }

    @Test fun mockCheckRules() {
        // A getter that fails the test if it is asked on the API level given.
        val never = { throw AssertionError("not asked on this API level") }
        // At level 31 only the first getter is asked. At 30 the second getter decides, and a
        // setting of "1" also counts as mock.
        assertTrue(MockCheck.isMock(31, { true }, never, null))
        assertFalse(MockCheck.isMock(31, { false }, never, "0"))
        assertTrue(MockCheck.isMock(30, never, { true }, null))
        assertFalse(MockCheck.isMock(30, never, { false }, null))
        assertTrue(MockCheck.isMock(30, never, { false }, "1"))
    }
}
