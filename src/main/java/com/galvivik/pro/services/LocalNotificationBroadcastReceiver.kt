/*
 * On each broadcast it takes the NotificationHelper from Koin and casts it to
 * NotificationHelperManager, which throws ClassCastException if Koin provides another type. It
 * calls createNotificationChannel, then passes the returned NotificationManagerCompat and the
 * intent to fileLocalNotification.
 */
package com.galvivik.pro.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galvivik.pro.helper.NotificationHelper
import com.galvivik.pro.helper.NotificationHelperManager
import org.koin.core.KoinComponent
import org.koin.core.get

class LocalNotificationBroadcastReceiver : BroadcastReceiver(), KoinComponent {

    override fun onReceive(context: Context, intent: Intent) {
        val notificationHelperManager = get<NotificationHelper>() as NotificationHelperManager
        val notificationManagerCompat = notificationHelperManager.createNotificationChannel(context)
        notificationHelperManager.fileLocalNotification(context, notificationManagerCompat, intent)
    }
}
