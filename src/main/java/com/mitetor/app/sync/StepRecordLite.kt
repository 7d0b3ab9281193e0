package com.mitetor.app.sync

/**
 * One step record, reduced to the only fields the classifier needs.
 * Keeps [SourceClassifier] free of Health Connect SDK types.
 */
data class StepRecordLite(
    /** Record start, in epoch millis. */
    val startEpochMillis: Long,
    val count: Long,
    /** The data-origin package, e.g. "com.samsung.shealth". */
    val packageName: String,
    val deviceModel: String?,
    val manual: Boolean,
)
