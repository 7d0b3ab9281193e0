/*
 * Runs as a WorkManager coroutine job that uploads steps read from Health Connect. It returns
 * success without syncing when no user is signed in, Health Connect is unavailable or step
 * permission is missing. Otherwise it probes for step changes since the stored token and lets
 * SyncPolicy decide whether to read. A successful sync stores the sync time and a fresh token and
 * clears the last error, while a failure records the error and retries up to a limit.
 */
package com.mitetor.app.sync

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.mitetor.app.Supa
import com.mitetor.app.health.HealthConnectStepSource
import com.mitetor.app.health.HealthPermissions
import java.util.concurrent.CancellationException

/** Reads Health Connect and uploads steps, but only when SyncPolicy says there
 *  is something to do. */
class SyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        Supa.init()
        Supa.backend.awaitSession()
        val state = SyncState(ctx)

        // Nobody signed in: nothing to sync, and retrying won't change that.
        if (Supa.backend.currentUserId() == null) return Result.success()
        if (HealthPermissions.availability(ctx) != HealthPermissions.Availability.AVAILABLE) return Result.success()

        val client = HealthConnectClient.getOrCreate(ctx)
        val perms = HealthPermissions.granted(client)
        if (!perms.steps) return Result.success()

        val force = inputData.getBoolean(KEY_FORCE, false)
        // Forced runs skip the probe, and null is passed as the probe.
        val probe = if (force) null else probeChanges(client, state.changesToken)
        val should = SyncPolicy.shouldRead(
            force = force,
            lastSyncedAtMillis = state.lastSyncedAtMillis,
            nowMillis = System.currentTimeMillis(),
            probe = probe,
        )
        if (!should) return Result.success()

        return try {
            // Baseline token is taken before the read and stored only once the
            // sync has succeeded.
            val endToken = client.getChangesToken(ChangesTokenRequest(recordTypes = setOf(StepsRecord::class)))
            val result = SyncEngine(HealthConnectStepSource(ctx, client), Supa.backend).syncNow()
            state.lastSyncedAtMillis = result.syncedAt.toEpochMilli()
            state.lastError = null
            // The old token is kept if syncNow throws, so the next probe still compares against
            // the last successful sync.
            state.changesToken = endToken
            Log.i(TAG, "synced ${result.daysUploaded} days")
            Result.success()
        } catch (e: CancellationException) {
            // Rethrown so that stopping the work is not recorded as a sync error or retried.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "sync failed", e)
            state.lastError = e.message ?: e::class.java.simpleName
            // runAttemptCount starts at 0, so with MAX_ATTEMPTS = 3, attempts 0 and 1 retry and
            // attempt 2 fails, for three runs in all.
            if (runAttemptCount < MAX_ATTEMPTS - 1) Result.retry() else Result.failure()
        }
    }

    private suspend fun probeChanges(client: HealthConnectClient, token: String?): SyncPolicy.ChangeProbe? {
        // With no stored token there is nothing to compare against.
        if (token == null) return null
        return try {
            val delta = client.getChanges(token)
            SyncPolicy.ChangeProbe(
                changed = delta.changes.isNotEmpty(),
                tokenExpired = delta.changesTokenExpired,
                hasMore = delta.hasMore,
            )
        } catch (e: Exception) {
            // A failed probe counts as no information.
            Log.w(TAG, "change probe failed: ${e.message}")
            null
        }
    }

    companion object {
        private const val TAG = "MiteTor"
        /**
         * Input-data key; true bypasses the change probe.
         */
        const val KEY_FORCE = "force"
        private const val MAX_ATTEMPTS = 3
    }
}
