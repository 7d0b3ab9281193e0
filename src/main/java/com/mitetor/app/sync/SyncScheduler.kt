package com.mitetor.app.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** Schedules [SyncWorker] runs, only while a network is connected. */
object SyncScheduler {
    /**
     * Shared by both requests, so a forced sync also waits for a connection.
     */
    private val online = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /** Idempotent: KEEP leaves an already scheduled hourly job in place. */
    fun ensurePeriodic(context: Context) {
        val req = PeriodicWorkRequestBuilder<SyncWorker>(1L, TimeUnit.HOURS)
            .setConstraints(online)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req,
        )
    }

    /**
     * One-shot "Sync now" — FORCED (always reads). KEEP so a rapid second tap
     * doesn't queue a second pull.
     */
    fun syncNow(context: Context) {
        val req = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInputData(workDataOf(SyncWorker.KEY_FORCE to true))
            .setConstraints(online)
            .build()
        // A tap while an earlier sync-now is still pending or running is dropped, force flag
        // included.
        WorkManager.getInstance(context).enqueueUniqueWork(
            NOW, ExistingWorkPolicy.KEEP, req,
        )
    }

    /**
     * Distinct unique names, so the hourly job never replaces or blocks a one-shot, and the two
     * can run at once.
     */
    private const val PERIODIC = "sync-periodic"
    private const val NOW = "sync-now"
}
