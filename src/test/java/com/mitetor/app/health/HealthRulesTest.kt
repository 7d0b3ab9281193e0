/*
 * Unit checks, with no Android runtime, of how step records are mapped and how permission grants
 * are summed up.
 */
package com.mitetor.app.health

import androidx.health.connect.client.permission.HealthPermission
import com.mitetor.app.sync.StepRecordLite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HealthRulesTest {
    @Test
    fun manualEntriesAndProviderRecordsAreManual() {
        // Recording method 3 makes a record manual even from an ordinary app package.
        assertEquals(StepRecordLite(5L, 40L, "com.a", "Pixel 9", true), StepRecordMapping.toLite(5L, 40L, "com.a", "Pixel 9", 3))
        // Records from the provider package count as manual whatever their recording method.
        assertTrue(StepRecordMapping.isManual(1, HealthPermissions.PROVIDER_PACKAGE))
        assertFalse(StepRecordMapping.isManual(2, "com.a"))
    }

    @Test
    fun grantNeedsAllThreePermissions() {
        assertTrue(HealthPermissions.Grant.of(HealthPermissions.REQUIRED).all)
        // Dropping only background reading leaves steps and history true, and all needs all three.
        val noBackground = HealthPermissions.Grant.of(HealthPermissions.REQUIRED - HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
        assertEquals(HealthPermissions.Grant(steps = true, background = false, history = true), noBackground)
        assertFalse(noBackground.all)
    }
}
