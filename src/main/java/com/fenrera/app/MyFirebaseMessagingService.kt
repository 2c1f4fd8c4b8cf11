package com.fenrera.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The token is dropped if the application is not a FenreRaApplication or no callback is
     * registered yet.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Pass the token on to the callback registered in the application
        (application as? FenreRaApplication)?.tokenCallback?.onTokenReceived(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        var title = "FenreRa"
        var body = "Ada notifikasi baru"
        var tag = "general"

        // The data payload is used only when it has a title; otherwise the notification payload is
        // used.
        if (remoteMessage.data.isNotEmpty() && remoteMessage.data.containsKey("title")) {
            // Data-only payload: title/body/tag dikirim lewat data block agar app dapat handle.
            title = remoteMessage.data["title"] ?: title
            // The body falls back to a "message" key, then to the default text.
            body = remoteMessage.data["body"] ?: remoteMessage.data["message"] ?: body
            tag = remoteMessage.data["tag"] ?: tag
        } else if (remoteMessage.notification != null) {
            title = remoteMessage.notification?.title ?: title
            body = remoteMessage.notification?.body ?: body
        } else {
            return // No notification payload, do nothing
        }

        showNotification(title, body, tag)
    }

    private fun showNotification(title: String, message: String, tag: String = "general") {
        // Tapping starts MainActivity in a new task, clearing any existing one.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this, tag.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = "fenrera_channel"
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info) // Ganti dengan icon FenreRa kalau ada
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Buat channel untuk Android Oreo ke atas
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "FenreRa Notifications",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "Channel untuk notifikasi FenreRa"
            // Creating an existing channel again does not duplicate it, so this can run for every
            // message.
            notificationManager.createNotificationChannel(channel)
        }

        // The id comes from the tag, so a new message with the same tag replaces the shown one,
        // while different tags stack.
        notificationManager.notify(tag.hashCode(), builder.build())
    }
}
