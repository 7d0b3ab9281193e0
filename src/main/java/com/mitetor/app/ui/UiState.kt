/*
 * Holds one immutable snapshot of the UI state, with defaults that start out initializing, signed
 * out, with health data unavailable and no grant; a new state is made by building or copying a
 * whole snapshot.
 */
package com.mitetor.app.ui

import com.mitetor.app.auth.GoogleSignIn
import com.mitetor.app.health.HealthPermissions

/**
 * Everything the UI needs, in one immutable snapshot.
 */
data class UiState(
    val initializing: Boolean = true,
    val signedIn: Boolean = false,
    val email: String? = null,
    val googleConfigured: Boolean = GoogleSignIn.isConfigured(""),
    val healthAvailability: HealthPermissions.Availability = HealthPermissions.Availability.UNAVAILABLE,
    val healthGrant: HealthPermissions.Grant = HealthPermissions.Grant.NONE,
    val notificationsEnabled: Boolean = true,
    val pushConfigured: Boolean = false,
    val lastSyncedAtMillis: Long = 0L,
    val lastError: String? = null,
    val busy: Boolean = false,
    val message: String? = null
) {
    /**
     * Derived on each read from healthGrant's steps flag, so it always agrees with healthGrant in
     * every copy.
     */
    val healthGranted: Boolean get() = healthGrant.steps
}
