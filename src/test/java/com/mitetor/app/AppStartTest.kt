/*
 * Checks what starting the application sets up. Robolectric creates MiteTorApp before the test
 * runs, and that start must leave the alerts channel and exactly one periodic sync job that needs
 * a network. A second start must keep that job rather than replace it.
 */
package com.mitetor.app

import android.app.NotificationManager
import androidx.work.NetworkType
import androidx.work.WorkManager
import com.mitetor.app.push.Notifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startCreatesTheChannelAndKeepsOneHourlySync() {
        val app = RuntimeEnvironment.getApplication() as MiteTorApp
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(notifications.getNotificationChannel(Notifications.CHANNEL_ID))
        val work = WorkManager.getInstance(app)
        val hourly = work.getWorkInfosForUniqueWork("sync-periodic").single()
        assertTrue(hourly.periodic)
        assertEquals(NetworkType.CONNECTED, hourly.constraints.requiredNetworkType)

        // Calling onCreate again stands for a second process start; an unchanged work id shows
        // that enqueueing kept the existing job.
        app.onCreate()
        assertEquals(hourly.id, work.getWorkInfosForUniqueWork("sync-periodic").single().id)
    }
}
