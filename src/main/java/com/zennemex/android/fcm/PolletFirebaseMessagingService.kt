/*
 * Turns each incoming push message into a system notification, and does nothing when the
 * notification permission is not granted. The title and body come from the message's notification
 * payload. An optional image URL in the data payload becomes the large icon. The data "id" and
 * "uri" set the notification id and the link passed to MainActivity. All setters run on one
 * builder before build and notify.
 */
package com.zennemex.android.fcm

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zennemex.android.MainActivity
import com.zennemex.android.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class PolletFirebaseMessagingService : FirebaseMessagingService() {

    @SuppressLint("MissingPermission")
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // This check runs first, so a message without permission is dropped before any download or
        // builder work; the suppressed MissingPermission lint on notify relies on it.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        super.onMessageReceived(remoteMessage)

        val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
        with(builder) {
            setSmallIcon(R.drawable.ic_notification)
            // Either value is null when the message carries only data, which leaves that part of
            // the notification empty.
            setContentTitle(remoteMessage.notification?.title)
            setContentText(remoteMessage.notification?.body)
        }

        // The image is downloaded synchronously before notify, so the large icon is already on the
        // builder when it is built; an image that can't be fetched leaves the notification without it.
        if (!remoteMessage.data["image"].isNullOrEmpty()) {
            (URL(remoteMessage.data["image"].toString()).openConnection() as HttpURLConnection).run {
                try {
                    doInput = true
                    connect()
                    // use closes the stream after decoding; data that is not an image decodes to
                    // null, so no large icon is set.
                    inputStream.use { builder.setLargeIcon(BitmapFactory.decodeStream(it)) }
                } catch (e: IOException) {
                } finally {
                    disconnect()
                }
            }
        }

        with(builder) {
            setColor(ContextCompat.getColor(applicationContext, R.color.polletSymbol))
            setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS)
            setAutoCancel(true)
        }

        // Messages without an id all share id 1, so each replaces the one before it; a non-numeric
        // id makes toInt throw.
        val notificationId = remoteMessage.data["id"]?.toInt() ?: DEFAULT_NOTIFICATION_ID
        val intent = Intent(this, MainActivity::class.java)
        // A message without a uri still opens MainActivity, with a null extra.
        intent.putExtra(INTENT_KEY_URI, remoteMessage.data[INTENT_KEY_URI])
        TaskStackBuilder.create(this).run {
            addNextIntentWithParentStack(intent)
            // The notification id is the request code, so each notification keeps its own
            // PendingIntent, and FLAG_UPDATE_CURRENT gives a replaced one the newest uri.
            builder.setContentIntent(getPendingIntent(notificationId, FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT))
        }

        with(NotificationManagerCompat.from(this)) {
            notify(
                notificationId,
                builder.build()
            )
        }
    }

    companion object {
        const val CHANNEL_ID = "Pollet"
        const val CHANNEL_NAME = "Pollet"
        const val INTENT_KEY_URI = "uri"
        const val DEFAULT_NOTIFICATION_ID = 1
    }
}
