package com.mitetor.app.health

import androidx.health.connect.client.records.metadata.Metadata
import com.mitetor.app.sync.StepRecordLite

/**
 * Maps an SDK step record's raw metadata to [StepRecordLite]. A record counts as manual
 * when its recording method is manual entry or when it comes from the Health Connect
 * provider package itself.
 */
object StepRecordMapping {
    fun isManual(recordingMethod: Int, packageName: String): Boolean =
        recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY ||
            packageName == HealthPermissions.PROVIDER_PACKAGE

    /**
     * isManual is derived here rather than passed in. A provider-package record counts as manual
     * even when its recording method is not manual entry.
     */
    fun toLite(
        startEpochMillis: Long,
        count: Long,
        packageName: String,
        deviceModel: String?,
        recordingMethod: Int,
    ): StepRecordLite = StepRecordLite(
        startEpochMillis = startEpochMillis,
        count = count,
        packageName = packageName,
        deviceModel = deviceModel,
        manual = isManual(recordingMethod, packageName),
    )
}
