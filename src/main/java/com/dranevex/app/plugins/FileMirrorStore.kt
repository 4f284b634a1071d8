/*
 * Persists outbox ops as one file per op id in a single directory. Each op is encoded as JSON and
 * sealed before it is written. all() lists the .op files, opens and decodes each one, and deletes
 * any file that fails. save writes each op to a .tmp file and then renames it onto the .op name.
 * Every public method is synchronized on the instance, and of() places the store under
 * filesDir/outbox-mirror with a keystore sealer.
 */
package com.dranevex.app.plugins

import android.content.Context
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Mirror store that keeps each op as a sealed file in [dir]; nothing is
 * written in cleartext.
 */
class FileMirrorStore(private val dir: File, private val sealer: Sealer) : MirrorStore {

    @Synchronized
    override fun all(): List<MirrorOp> {
        // A null listing, such as when the directory does not exist yet, yields an empty list;
        // leftover .tmp files are skipped by the suffix filter.
        val files = dir.listFiles { f -> f.name.endsWith(SUFFIX) } ?: return emptyList()
        return files.mapNotNull { file ->
            try {
                decode(String(sealer.open(file.readBytes()), Charsets.UTF_8))
            } catch (e: Exception) {
                // Unreadable file → discard it, never a plaintext fallback.
                Log.e(TAG, "mirror_unreadable")
                // Any failure to open or decode deletes the file, so that op is dropped for good
                // and is not returned again.
                file.delete()
                null
            }
        }
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    override fun save(ops: List<MirrorOp>) {
        dir.mkdirs()
        for (op in ops) {
            // The op id is the file name, so saving an op whose id already exists replaces the
            // earlier one.
            val dest = File(dir, op.id + SUFFIX)
            val tmp = File(dir, op.id + ".tmp")
            // seal to tmp, then rename into place
            tmp.writeBytes(sealer.seal(encode(op).toByteArray(Charsets.UTF_8)))
            // If the rename fails, for example because dest already exists, the old file is
            // deleted and the rename is tried once more.
            if (!tmp.renameTo(dest)) {
                dest.delete()
                tmp.renameTo(dest)
            }
        }
    }

    @Synchronized
    override fun remove(ids: Collection<String>) {
        for (id in ids) File(dir, id + SUFFIX).delete()
    }

    // One past the highest seq currently mirrored.
    @Synchronized
    fun nextSeq(): Long = (all().maxOfOrNull { it.seq } ?: 0L) + 1L

    @Synchronized
    fun clear() {
        // Unlike remove, this deletes every file in the directory, including stray .tmp files.
        dir.listFiles()?.forEach { it.delete() }
    }

    // ── codec ────────────────────────────────────────────────────────────────

    @Throws(JSONException::class)
    private fun encode(op: MirrorOp): String {
        val o = JSONObject()
        o.put("id", op.id)
        o.put("kind", op.kind)
        o.put("body", op.body)
        o.put("pathParams", JSONObject(op.pathParams))
        // A null dependsOn is written as JSON null so that decode's isNull check restores it to
        // null rather than to a string.
        o.put("dependsOn", op.dependsOn ?: JSONObject.NULL)
        o.put("seq", op.seq)
        o.put("batchKey", op.batchKey ?: JSONObject.NULL)
        return o.toString()
    }

    @Throws(JSONException::class)
    private fun decode(json: String): MirrorOp {
        val o = JSONObject(json)
        val pp = o.getJSONObject("pathParams")
        val params = LinkedHashMap<String, String>()
        for (k in pp.keys()) params[k] = pp.getString(k)
        return MirrorOp(
            id = o.getString("id"),
            kind = o.getString("kind"),
            body = o.getString("body"),
            pathParams = params,
            dependsOn = if (o.isNull("dependsOn")) null else o.getString("dependsOn"),
            seq = o.getLong("seq"),
            batchKey = if (o.isNull("batchKey")) null else o.getString("batchKey"),
        )
    }

    companion object {
        private const val TAG = "DiwanOutbox"
        private const val SUFFIX = ".op"
        /**
         * Key alias handed to KeystoreSealer by of().
         */
        private const val ALIAS = "diwan_outbox"

        fun of(context: Context): FileMirrorStore = FileMirrorStore(
            File(context.filesDir, "outbox-mirror"),
            KeystoreSealer(ALIAS),
        )
    }
}
