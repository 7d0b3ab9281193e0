/*
 * Checks that Health Connect availability and the app's grants follow the shadowed device.
 * Availability turns on once the provider package is installed. Reading steps alone already counts
 * as granted for UiState, while allGranted needs every permission in REQUIRED.
 */
package com.mitetor.app.health

import android.content.pm.PackageInfo
import androidx.health.connect.client.HealthConnectClient
import com.mitetor.app.ui.UiState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthChecksTest {
    @Test
    fun availabilityAndGrantsFollowTheDevice() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(HealthPermissions.Availability.UNAVAILABLE, HealthPermissions.availability(app))
        // Installing the provider package is what makes getSdkStatus report available.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = HealthPermissions.PROVIDER_PACKAGE })
        assertEquals(HealthPermissions.Availability.AVAILABLE, HealthPermissions.availability(app))

        val client = HealthConnectClient.getOrCreate(app)
        assertFalse(UiState(healthGrant = HealthPermissions.granted(client)).healthGranted)
        // Robolectric grants the Android permission, and the client reads its grants from those
        // permissions.
        shadowOf(app).grantPermissions(HealthPermissions.READ_STEPS)
        assertTrue(UiState(healthGrant = HealthPermissions.granted(client)).healthGranted)
        assertFalse(HealthPermissions.allGranted(client))
        shadowOf(app).grantPermissions(*HealthPermissions.REQUIRED.toTypedArray())
        assertTrue(HealthPermissions.allGranted(client))
    }
}
