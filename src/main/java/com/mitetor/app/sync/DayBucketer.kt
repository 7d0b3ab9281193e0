package com.mitetor.app.sync

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Pure transform of raw step reads into per-day readings.
 *
 * Inputs:
 *  - [totals]: date → daily total steps, already aggregated across all sources.
 *  - [records]: raw step records for the whole range. Source + manual flags
 *    only matter for the per-source breakdown and the clean count.
 *  - [hours]: hour buckets for the range; may be empty.
 *
 * Output `clean` = total − sum(manual entries), never below zero.
 */
object DayBucketer {
    fun readings(
        from: LocalDate,
        to: LocalDate,
        zone: ZoneId,
        totals: Map<LocalDate, Long>,
        records: List<StepRecordLite>,
        hours: List<HourBucketLite>,
        labelFor: (bundleId: String) -> String = { it },
    ): List<DayReading> {
        // A record belongs wholly to the day its start falls on in zone, even if it runs past
        // midnight.
        val recordsByDate: Map<LocalDate, List<StepRecordLite>> = records.groupBy { r ->
            Instant.ofEpochMilli(r.startEpochMillis).atZone(zone).toLocalDate()
        }
        val hoursByDate: Map<LocalDate, List<HourBucketLite>> = hours.groupBy { h ->
            Instant.ofEpochMilli(h.startEpochMillis).atZone(zone).toLocalDate()
        }

        val days = mutableListOf<DayReading>()
        var day = from
        // Both ends are inclusive, and a from after to returns an empty list.
        while (!day.isAfter(to)) {
            val total = totals[day] ?: 0L
            val dayRecords = recordsByDate[day].orEmpty()
            val manualSum = dayRecords.filter { it.manual }.sumOf { it.count }

            // Keyed by package and manual flag, so one app can appear twice; ties sort by bundleId
            // for a stable order.
            val sources = dayRecords
                .groupBy { it.packageName to it.manual }
                .map { (key, recs) ->
                    SourceReading(
                        bundleId = key.first,
                        name = labelFor(key.first),
                        device = recs.firstNotNullOfOrNull { it.deviceModel },
                        steps = recs.sumOf { it.count },
                        manual = key.second,
                    )
                }
                .sortedWith(compareByDescending<SourceReading> { it.steps }.thenBy { it.bundleId })

            // Clean is clamped because total is pre-aggregated and can be below the manual sum:
            // 800 total and 1000 manual gives 0.
            days += DayReading(
                date = day,
                stepsTotal = total,
                stepsClean = (total - manualSum).coerceAtLeast(0L),
                maxHourly = hoursByDate[day]?.maxOfOrNull { it.count } ?: 0L,
                sources = sources,
            )
            day = day.plusDays(1)
        }
        return days
    }
}
