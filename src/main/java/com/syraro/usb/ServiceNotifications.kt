/*
 * Builds the persistent notification that the foreground services hand to startForeground,
 * creating its low-importance channel first where channels exist.
 */
package com.syraro.usb

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.os.Build
import androidx.core.app.NotificationCompat

/** The ongoing notification that a foreground service shows, in a channel of its own. */
fun Service.ongoingNotification(channelId: String, channelName: String, title: String, text: String): Notification {
    // Channels exist only from Android 8.0; creating one whose id already exists adds no second
    // channel, so every service start can call this again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        )
    }
    return NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .build()
}
