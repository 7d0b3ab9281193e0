package com.mitetor.app.sync

import java.time.LocalDate
import java.time.ZoneId

/** Reads per-day step data from a health data provider. */
interface StepSource {
    /**
     * Both bounds are inclusive; SyncEngine passes the window's endInclusive as to.
     */
    suspend fun readDays(from: LocalDate, to: LocalDate, zone: ZoneId): List<DayReading>
}
