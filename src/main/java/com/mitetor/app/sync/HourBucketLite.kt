package com.mitetor.app.sync

/** One hourly step bucket. */
data class HourBucketLite(
    val startEpochMillis: Long,
    val count: Long,
)
