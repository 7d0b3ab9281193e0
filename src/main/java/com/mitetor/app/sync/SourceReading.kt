package com.mitetor.app.sync

/** One source that contributed to a day's steps. */
data class SourceReading(
    val bundleId: String,
    val name: String,
    val device: String?,
    val steps: Long,
    val manual: Boolean,
)
