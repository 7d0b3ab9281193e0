package com.mitetor.app.sync

import java.time.LocalDate

/** Which days a sync needs to revisit: a lookback sized by the longest sync grace
 *  among unfinished leagues, stretched back to the earliest active league start,
 *  and capped at MAX_DAYS. Lookback = ceil(grace/24) + BASE_LOOKBACK_DAYS. */
object SyncWindow {
    /** 2 + 3 for a 48h window; 0 + 3 for 0h grace. */
    const val BASE_LOOKBACK_DAYS = 3

    /** Longest window ever synced, today included. */
    const val MAX_DAYS = 60

    fun compute(leagues: List<LeagueWindow>, today: LocalDate): ClosedRange<LocalDate> {
        // Any status other than "ended" counts, so pending leagues still set the grace.
        val open = leagues.filter { it.status != "ended" }
        // With no unfinished leagues, grace falls back to 48h, giving a 5-day lookback.
        val grace = open.maxOfOrNull { it.syncGraceHours } ?: 48
        // e.g. 30h grace: ceil(1.25) = 2, plus 3 gives a start 5 days back.
        val lookback = kotlin.math.ceil(grace / 24.0).toInt() + BASE_LOOKBACK_DAYS
        var start = today.minusDays(lookback.toLong())

        // Active leagues reach back to their earliest start date; pending ones
        // don't widen the window.
        open.filter { it.status == "active" }
            .minOfOrNull { it.startDate }
            ?.let { if (it < start) start = it }

        // Never reach back more than MAX_DAYS, today included.
        val floor = today.minusDays((MAX_DAYS - 1).toLong())
        // The floor is today minus 59 days, so the range never holds more than 60 days.
        if (start < floor) start = floor
        return start..today
    }
}
