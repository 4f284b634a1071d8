package com.dranevex.app.plugins

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONException
import org.json.JSONObject

/**
 * Native mirror of the web outbox. The web layer writes each op through here;
 * the native OutboxWorker ships ops from the mirror.
 *
 * Every PluginCall is answered synchronously and none is retained.
 */
@CapacitorPlugin(name = "DiwanOutbox")
class DiwanOutboxPlugin : Plugin() {
    /**
     * Created on first use so that context is read only when a call arrives.
     */
    private val store: FileMirrorStore by lazy { FileMirrorStore.of(context) }

    // Periodic pickup, scheduled on every plugin load.
    override fun load() {
        OutboxWorker.schedulePeriodic(context)
    }

    @PluginMethod
    fun put(call: PluginCall) {
        // Missing fields become empty strings; MirrorRules.refusal decides whether that is
        // acceptable.
        val id = call.getString("id") ?: ""
        val kind = call.getString("kind") ?: ""
        val body = call.getString("body") ?: ""
        val dependsOn = call.getString("dependsOn")
        val pathParams = call.getObject("pathParams") ?: JSONObject()
        val params = LinkedHashMap<String, String>()
        // Each path param value is stored as its string form.
        pathParams.keys().forEach { params[it] = pathParams.optString(it, "") }

        // Rule refusals are reported before the body is checked as JSON. Reject message and code
        // are the same string.
        MirrorRules.refusal(id, kind, body, params, dependsOn)?.let {
            call.reject(it, it)
            return
        }
        validJson(body)?.let {
            call.reject(it, it)
            return
        }

        try {
            // The file is named by id, so a put with an existing id replaces that op and gives it
            // a new seq. seq is one past the current maximum, so it can repeat after removals:
            // with ops 1..3, removing 3 makes the next put 3 again.
            store.save(
                listOf(
                    MirrorOp(
                        id,
                        kind,
                        body,
                        params,
                        dependsOn,
                        store.nextSeq(),
                    ),
                ),
            )
            // only when there's work — don't wake the scheduler for nothing
            OutboxWorker.scheduleSoon(context)
            call.resolve()
        } catch (_: Exception) {
            // If scheduling throws after the file is written, the call is rejected even though the
            // op stays mirrored.
            call.reject("MIRROR_FAILED", "MIRROR_FAILED")
        }
    }

    @PluginMethod
    fun retain(call: PluginCall) {
        val webIds = HashSet<String>()
        // An absent ids array leaves the set empty, so retain then drops the whole mirror.
        call.getArray("ids")?.let { for (i in 0 until it.length()) webIds.add(it.optString(i)) }
        // Drop every mirrored op the web outbox no longer holds.
        try {
            // all() also deletes any file it cannot open.
            val mirrorIds = store.all().map { it.id }
            store.remove(mirrorIds.filterNot { it in webIds })
            call.resolve()
        } catch (_: Exception) {
            call.reject("MIRROR_FAILED", "MIRROR_FAILED")
        }
    }

    @PluginMethod
    fun clear(call: PluginCall) {
        // Wipes the op queue and the outbox state.
        try {
            store.clear()
            // The mirror is wiped first. If clearing the state throws, the queue is already gone
            // and the call is still rejected.
            OutboxState.of(context).clear()
            call.resolve()
        } catch (_: Exception) {
            call.reject("MIRROR_FAILED", "MIRROR_FAILED")
        }
    }

    // Refuse a body that is not valid JSON at enqueue time.
    private fun validJson(body: String): String? = try {
        // Only a JSON object passes. Arrays, scalars like 42, and the empty string are refused.
        JSONObject(body); null
    } catch (_: JSONException) { "BAD_BODY" }
}
