package com.mitetor.app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord

/**
 * The permission set the app requests, and checks of what has been granted.
 * All three are required: read steps, background read and history read.
 */
object HealthPermissions {
    val READ_STEPS: String = HealthPermission.getReadPermission(StepsRecord::class)

    /**
     * Request these three together. Grant.all is true only when each one is in the granted set.
     */
    val REQUIRED: Set<String> = setOf(
        READ_STEPS,
        HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND,
        HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY,
    )

    /** Package of the Health Connect provider app. */
    const val PROVIDER_PACKAGE = "com.google.android.apps.healthdata"

    /** Per-permission grant snapshot. */
    data class Grant(
        val steps: Boolean,
        val background: Boolean,
        val history: Boolean,
    ) {
        /**
         * False if any single permission is missing, for example steps granted without background
         * read.
         */
        val all: Boolean get() = steps && background && history

        companion object {
            /**
             * Starting value before any check has been made.
             */
            val NONE = Grant(steps = false, background = false, history = false)

            /** Derive the grant from the raw granted-permission set. */
            fun of(granted: Set<String>): Grant =
                Grant(
                    steps = READ_STEPS in granted,
                    background = HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND in granted,
                    history = HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY in granted,
                )
        }
    }

    /** Current grant via the SDK permission controller. */
    suspend fun granted(client: HealthConnectClient): Grant =
        Grant.of(client.permissionController.getGrantedPermissions())

    suspend fun allGranted(client: HealthConnectClient): Boolean = granted(client).all

    /** Health Connect SDK availability on this device. */
    enum class Availability { AVAILABLE, NEEDS_UPDATE, UNAVAILABLE }

    /**
     * Any status other than the two matched, unknown ones included, reports UNAVAILABLE.
     */
    fun availability(context: Context): Availability =
        when (HealthConnectClient.getSdkStatus(context)) {
            HealthConnectClient.SDK_AVAILABLE -> Availability.AVAILABLE
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> Availability.NEEDS_UPDATE
            else -> Availability.UNAVAILABLE
        }
}
