package com.dranevex.app.plugins

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dranevex.app.R

/**
 * Notifications with generic title/text only — no names or request details — that open
 * the deep-linked app.
 */
object Notifier {
    private const val CHANNEL = "diwan"
    /**
     * ID_NEW and ID_UPDATE serve as both the notification id and the PendingIntent request code,
     * which keeps the two tap intents separate.
     */
    private const val ID_NEW = 1
    private const val ID_UPDATE = 2

    fun newNotifications(context: Context) {
        show(context, ID_NEW, R.string.notification_new_text, "/me/notifications")
    }

    fun updateRequired(context: Context) {
        show(context, ID_UPDATE, R.string.notification_update_text, "/")
    }

    private fun show(context: Context, id: Int, text: Int, path: String) {
        // On Android 13 and above, nothing is shown without the runtime permission; older versions
        // skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel whose id already exists does not reset its settings, so running this
        // on every post is harmless.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        // The path is percent-encoded into the query, so "/me/notifications" becomes
        // "%2Fme%2Fnotifications".
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("diwan://open?path=${Uri.encode(path)}"))
            .setPackage(context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same request code
        // instead of making a new one.
        val pending = PendingIntent.getActivity(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Both kinds share the same title string; only the body text changes.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_diwan)
            .setContentTitle(context.getString(R.string.notification_new_title))
            .setContentText(context.getString(text))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
