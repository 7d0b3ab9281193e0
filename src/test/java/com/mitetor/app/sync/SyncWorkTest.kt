package com.mitetor.app.sync

import android.content.pm.PackageInfo
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.mitetor.app.StandIn
import com.mitetor.app.health.HealthPermissions
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class SyncWorkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val work = WorkManager.getInstance(app)
    private val state = SyncState(app)
    private val zone = ZoneId.systemDefault()
    /**
     * today uses the default zone, the same one HealthConnectClient groups days in.
     */
    private val today = LocalDate.now(zone)

    @Before
    fun device() {
        StandIn.signOut()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = HealthPermissions.PROVIDER_PACKAGE })
    }

    private fun grantSteps() = shadowOf(app).grantPermissions(*HealthPermissions.REQUIRED.toTypedArray())

    private fun steps(bundleId: String, day: LocalDate, hour: Int, count: Long, recordingMethod: Int = 2): StepsRecord {
        val start = day.atTime(hour, 0).atZone(zone).toInstant()
        // Records last half an hour from the full hour, so none crosses an hour or day boundary.
        return StepsRecord(start, start.plusSeconds(1800), count, Metadata(DataOrigin(bundleId), Device("Pixel 9"), recordingMethod))
    }

    /** A signed-in user in an active league, and three days of steps from two apps and one manual entry. */
    private fun userWithSteps(): String {
        val user = StandIn.signIn(app)
        // The active league started ten days ago, which stretches the sync window back to that
        // day.
        StandIn.server.addLeague(user, "spring", today.minusDays(10), today.plusDays(20), "active", 48)
        grantSteps()
        HealthConnectClient.getOrCreate(app).insertRecords(listOf(
            steps("com.fitbit.FitbitMobile", today.minusDays(2), 9, 1200),
            steps("com.fitbit.FitbitMobile", today.minusDays(2), 10, 300),
            steps("com.fitbit.FitbitMobile", today.minusDays(1), 9, 800),
            steps("org.walker.app", today.minusDays(1), 14, 500),
            steps("com.sec.android.app.shealth", today, 7, 1000),
            steps(HealthPermissions.PROVIDER_PACKAGE, today, 8, 300, recordingMethod = Metadata.RECORDING_METHOD_MANUAL_ENTRY),
        ))
        return user
    }

    private fun uploaded(user: String, day: LocalDate): JsonObject =
        StandIn.server.days.getValue(Triple(user, day.toString(), StepsPayloadBuilder.PROVIDER))

    private fun JsonObject.counts() =
        listOf("steps_total", "steps_clean", "steps_manual", "steps_unknown_source", "max_hourly").map { getValue(it).jsonPrimitive.long }

    private fun syncNow() = work.getWorkInfosForUniqueWork("sync-now").single()

    @Test
    fun hourlyPassUploadsTheDaysThenWaitsForChanges() {
        val user = userWithSteps()
        work.runDue()

        // Two days back: 1200 + 300 = 1500, all clean and known, busiest hour 1200.
        assertEquals(listOf(1500L, 1500, 0, 0, 1200), uploaded(user, today.minusDays(2)).counts())
        // Yesterday: 800 + 500 = 1300, with org.walker's 500 unknown and 800 the busiest hour.
        assertEquals(listOf(1300L, 1300, 0, 500, 800), uploaded(user, today.minusDays(1)).counts())
        // Today: 1000 + 300 = 1300; the provider's manual 300 lowers clean to 1000 and is unknown
        // too, having no known prefix.
        assertEquals(listOf(1300L, 1000, 300, 300, 1000), uploaded(user, today).counts())
        val sources = uploaded(user, today.minusDays(1)).getValue("sources").jsonArray.map { it.jsonObject }
        assertEquals(listOf("com.fitbit.FitbitMobile", "org.walker.app"), sources.map { it.getValue("bundle_id").jsonPrimitive.content })
        // A day in the window with no steps is still uploaded, as zeros.
        assertEquals(listOf(0L, 0, 0, 0, 0), uploaded(user, today.minusDays(10)).counts())
        // The pass also stores the device's zone in the user's profile.
        assertEquals(zone.id, StandIn.server.profile(user)!!.getValue("timezone").jsonPrimitive.content)
        assertTrue(state.lastSyncedAtMillis > 0)
        assertNotNull(state.changesToken)
        assertNull(state.lastError)

        val synced = state.lastSyncedAtMillis
        // Nothing changed since the first pass, so the policy skips the read and the sync time
        // stays the same.
        work.runDue()
        assertEquals(synced, state.lastSyncedAtMillis)
    }

    @Test
    fun syncNowForcesARead() {
        userWithSteps()
        work.runDue()
        val synced = state.lastSyncedAtMillis

        SyncScheduler.syncNow(app)
        val first = syncNow().id
        // A second request while the first is queued keeps the same unique job.
        SyncScheduler.syncNow(app)
        assertEquals(first, syncNow().id)
        work.runDue()
        assertEquals(WorkInfo.State.SUCCEEDED, syncNow().state)
        // sync-now reads despite no changes, so the sync time moves on.
        assertTrue(state.lastSyncedAtMillis > synced)
    }

    /** A gate ends the work in success, with nothing read or uploaded. */
    private fun assertSyncNowEndsWithoutUpload() {
        SyncScheduler.syncNow(app)
        work.runDue()
        assertEquals(WorkInfo.State.SUCCEEDED, syncNow().state)
        // A last sync time of 0 means no pass has read or uploaded.
        assertEquals(0L, state.lastSyncedAtMillis)
        assertNull(state.lastError)
    }

    @Test
    fun nobodySignedInEndsWithoutUpload() {
        grantSteps()
        assertSyncNowEndsWithoutUpload()
    }

    @Test
    fun stepsNotGrantedEndsWithoutUpload() {
        StandIn.signIn(app)
        assertSyncNowEndsWithoutUpload()
    }

    @Test
    fun serverDownRetriesTwiceThenFails() {
        userWithSteps()
        // Stopping the server makes every upload fail; the finally block restarts it for the tests
        // that follow in this JVM.
        StandIn.server.stop()
        try {
            SyncScheduler.syncNow(app)
            work.runDue()
            assertNotNull(state.lastError)
            // Each failed run records the error and is retried; the third run ends the job as
            // failed.
            assertEquals(1, syncNow().runAttemptCount)
            work.runDue()
            assertEquals(WorkInfo.State.ENQUEUED, syncNow().state)
            work.runDue()
            assertEquals(WorkInfo.State.FAILED, syncNow().state)
        } finally {
            StandIn.server.start()
        }
    }
}
