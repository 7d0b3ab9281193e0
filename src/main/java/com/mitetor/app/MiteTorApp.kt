/*
 * Application entry point that, on process start, sets up the Supabase client, the notification
 * channel and periodic sync.
 */
package com.mitetor.app

import android.app.Application
import com.mitetor.app.push.Notifications
import com.mitetor.app.sync.SyncScheduler

class MiteTorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs first, so the client and backend are set before the later startup steps.
        Supa.init()
        Notifications.ensureChannel(this)
        SyncScheduler.ensurePeriodic(this)
    }
}
