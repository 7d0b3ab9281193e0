package com.mitetor.app.sync

import java.time.LocalDate

/** A league window with its date range, status and sync grace period in hours. */
data class LeagueWindow(
    val id: String,
    val startDate: LocalDate,
    val endDate: LocalDate,
    val status: String,
    val syncGraceHours: Int,
)
