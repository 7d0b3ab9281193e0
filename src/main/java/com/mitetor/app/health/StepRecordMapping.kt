package com.mitetor.app.health

import com.mitetor.app.sync.StepRecordLite

/**
 * Maps an SDK step record's raw metadata to [StepRecordLite]. A record counts as manual
 * when its recording method is manual entry or when it comes from the Health Connect
 * provider package itself.
 */
object StepRecordMapping {
    // 3 is the SDK's manual-entry recording method.
    fun isManual(recordingMethod: Int, packageName: String): Boolean =
        recordingMethod == 3 ||
            packageName == "com.google.android.apps.healthdata"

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
