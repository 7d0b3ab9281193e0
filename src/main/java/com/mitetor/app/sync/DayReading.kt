package com.mitetor.app.sync

import java.time.LocalDate

/** One day's readings, ready to upload. */
data class DayReading(
    val date: LocalDate,
    val stepsTotal: Long,
    val stepsClean: Long,
    val maxHourly: Long,
    val sources: List<SourceReading>,
)
