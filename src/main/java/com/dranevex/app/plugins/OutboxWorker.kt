/*
 * Sends the queued ops from the mirror store to the API in the background and reports the outcome
 * to WorkManager. doWork reads the persisted auth pause, then the token and API base from
 * SecureStore, and passes them to ship. ship sorts ops by seq and holds back any op whose
 * dependency is still queued. It gives batchable ops a shared key and saves that key before
 * sending, then sends each group once and removes it on a 2xx or 4xx answer. A 401 sets the pause,
 * a 426 posts an update notice, and any other status or an IOException asks WorkManager to retry.
 */
package com.dranevex.app.plugins

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.dranevex.app.BuildConfig
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Ships the mirrored ops to the API in the background, in seq order. */
class OutboxWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val state = OutboxState.of(applicationContext)
        // While paused after a 401, the run ends as a success: nothing is sent, no retry is
        // scheduled, and the ops stay queued.
        if (state.pausedAuth) return Result.success()
        val secure = SecureStore.of(applicationContext)
        val token = secure.get("sessionToken") ?: return Result.success()
        val apiBase = secure.get("apiBase") ?: return Result.success()
        return try {
            ship(FileMirrorStore.of(applicationContext), HttpsClient(apiBase, token, BuildConfig.VERSION_CODE), state)
        } catch (_: IOException) {
            Result.retry()
        }
    }

    private fun ship(store: MirrorStore, http: Http, state: OutboxState): Result {
        val ops = store.all().sortedBy { it.seq }
        val mirrored = ops.map { it.id }.toSet()
        // An op waits while the op it depends on is still mirrored.
        val ready = ops.filter { it.dependsOn == null || it.dependsOn !in mirrored }
        // Batch kinds not yet grouped get a fresh key per group, saved before anything is sent,
        // so that a retry resends the same group under the same Idempotency-Key.
        val keyed = ready.filter { it.batchKey == null && spec(it).batch > 1 }
            .groupBy { it.kind }.values
            .flatMap { sameKind -> sameKind.chunked(spec(sameKind[0]).batch) }
            .flatMap { group -> UUID.randomUUID().toString().let { key -> group.map { it.copy(batchKey = key) } } }
        if (keyed.isNotEmpty()) store.save(keyed)
        val byId = keyed.associateBy { it.id }
        // Batchable ops are grouped by their saved key and every other op stands alone under its
        // id. If a kind's batch size is 2, three new ops of that kind form groups of 2 and 1, each
        // group with its own key.
        val groups = ready.map { byId[it.id] ?: it }.groupBy { if (spec(it).batch > 1) it.batchKey!! else it.id }

        for ((key, group) in groups) {
            val op = group[0]
            val spec = spec(op)
            val body = if (spec.batch > 1) {
                // The batch body puts each op's own JSON body into an array under the kind's
                // batchField, for example {"punches":[...]} in the tests.
                JSONObject().put(spec.batchField, JSONArray(group.map { JSONObject(it.body) })).toString()
            } else op.body
            // Each {name} placeholder in the path takes the first op's value for it. getValue
            // throws if the op has no such param.
            val path = spec.pathParams.fold(spec.path) { p, name -> p.replace("{$name}", op.pathParams.getValue(name)) }
            // The group key is passed as the request key: the batch key for a batch, the op id for
            // a single op. The tests see it as the Idempotency-Key.
            val status = http.request(spec.method, path, body, key).status
            when {
                // Returns at once, so the groups after this one stay queued until a new token
                // clears the pause.
                status == 401 -> { state.pausedAuth = true; return Result.success() }
                status == 426 -> { Notifier.updateRequired(applicationContext); return Result.success() }
                // A 4xx other than 401 and 426 drops the group just as a success does, so a
                // refused op is never resent.
                status in 200..299 || status in 400..499 -> store.remove(group.map { it.id })
                else -> return Result.retry()
            }
        }
        // Asked only after every group was answered, even when nothing was queued. A failed count
        // request just skips the notice.
        val unread = http.request("GET", "/me/notifications/unread-count", null, null)
        // A null body reads as {}, whose missing count gives 0 and therefore no notice.
        if (unread.status in 200..299 && JSONObject(unread.body ?: "{}").optInt("count") > 0) {
            Notifier.newNotifications(applicationContext)
        }
        return Result.success()
    }

    /**
     * getValue throws for a kind that is not in OpKinds.ALL.
     */
    private fun spec(op: MirrorOp) = OpKinds.ALL.getValue(op.kind)

    companion object {
        private val NETWORK = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        fun schedulePeriodic(context: Context) {
            // KEEP leaves an existing periodic schedule as it is, so calling this again does not
            // restart its 15-minute period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "outbox-periodic",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<OutboxWorker>(15, TimeUnit.MINUTES).setConstraints(NETWORK).build(),
            )
        }

        /** Appends rather than keeps, so a run already under way cannot leave a newly put op behind. */
        fun scheduleSoon(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "outbox-soon",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequestBuilder<OutboxWorker>().setConstraints(NETWORK).build(),
            )
        }
    }
}
