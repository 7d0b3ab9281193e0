/*
 * Declares the one channel, by id and default importance, that posted alerts must name on Android
 * 8 and later.
 */
package com.mitetor.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** The notification channel that the app's push alerts are posted to. */
object Notifications {
    /**
     * Posts look the channel up by this id; a changed id makes a second channel and leaves the old
     * one.
     */
    const val CHANNEL_ID = "alerts"

    /** Creating a channel that exists already leaves it as it is, so this runs on every start. */
    fun ensureChannel(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }
}
