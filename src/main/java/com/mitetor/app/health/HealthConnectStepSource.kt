/*
 * Reads step data from Health Connect for an inclusive range of local dates in three passes: day
 * totals, hourly totals and raw records. Day totals are sliced by local calendar day, while hourly
 * buckets and raw records use instants derived through the given zone. Each raw record is reduced
 * by StepRecordMapping, which also decides whether it counts as manual. All three results,
 * together with a package-to-label lookup, go to DayBucketer.readings, which builds the returned
 * readings.
 */
package com.mitetor.app.health

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.mitetor.app.sync.DayBucketer
import com.mitetor.app.sync.DayReading
import com.mitetor.app.sync.HourBucketLite
import com.mitetor.app.sync.StepRecordLite
import com.mitetor.app.sync.StepSource
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId

/**
 * Reads steps from Health Connect: day totals, per-hour buckets across the range,
 * and the raw records with source attribution and manual-entry marking.
 *
 * Local dates are converted to instants through the passed [zone].
 */
class HealthConnectStepSource(
    private val context: Context,
    private val client: HealthConnectClient,
) : StepSource {

    override suspend fun readDays(
        from: LocalDate,
        to: LocalDate,
        zone: ZoneId,
    ): List<DayReading> {
        // The end is the start of the day after `to`, used as an exclusive bound, so when `from`
        // equals `to` the span covers exactly that one local day.
        val fromInstant = from.atStartOfDay().atZone(zone).toInstant()
        val endInstant = to.plusDays(1).atStartOfDay().atZone(zone).toInstant()
        // Period aggregation takes local date-times, so these bounds carry no zone and the daily
        // slices follow local midnight.
        val fromLdt = from.atStartOfDay()
        val endLdtExclusive = to.plusDays(1).atStartOfDay()

        // Day totals over local-date periods.
        val dayResponses = client.aggregateGroupByPeriod(
            AggregateGroupByPeriodRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(fromLdt, endLdtExclusive),
                timeRangeSlicer = Period.ofDays(1),
            ),
        )
        // Keys come from each bucket's local start date, and a bucket whose result lacks the
        // metric counts as zero steps.
        val dayTotals: Map<LocalDate, Long> = dayResponses.associate { bucket ->
            bucket.startTime.toLocalDate() to (bucket.result[StepsRecord.COUNT_TOTAL] ?: 0L)
        }

        // Per-hour buckets across the whole range.
        val hourBuckets: List<HourBucketLite> = client.aggregateGroupByDuration(
            AggregateGroupByDurationRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(fromInstant, endInstant),
                timeRangeSlicer = Duration.ofHours(1),
            ),
        ).map { b ->
            HourBucketLite(b.startTime.toEpochMilli(), b.result[StepsRecord.COUNT_TOTAL] ?: 0L)
        }

        // Raw records with source attribution and manual-entry marking, read page by page.
        val records = mutableListOf<StepRecordLite>()
        // A null token asks for the first page, and the loop stops once a response returns no
        // further token.
        var token: String? = null
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    StepsRecord::class,
                    TimeRangeFilter.between(fromInstant, endInstant),
                    pageSize = PAGE_SIZE,
                    pageToken = token,
                ),
            )
            // Every record on the page is reduced to its start time, count, origin package,
            // optional device model and manual flag.
            for (record in response.records) {
                records.add(
                    StepRecordMapping.toLite(
                        startEpochMillis = record.startTime.toEpochMilli(),
                        count = record.count,
                        packageName = record.metadata.dataOrigin.packageName,
                        deviceModel = record.metadata.device?.model,
                        recordingMethod = record.metadata.recordingMethod,
                    ),
                )
            }
            token = response.pageToken
        } while (token != null)

        // Day totals, raw records and hourly buckets are combined here, with appLabel passed in to
        // turn package names into display labels.
        return DayBucketer.readings(
            from = from,
            to = to,
            zone = zone,
            totals = dayTotals,
            records = records,
            hours = hourBuckets,
            labelFor = ::appLabel,
        )
    }

    /**
     * Resolves the installed app's display label through the PackageManager.
     */
    private fun appLabel(packageName: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        // Unknown package: fall back to the package name.
        packageName
    }

    private companion object {
        /**
         * Sets the page size used in each readRecords request.
         */
        const val PAGE_SIZE = 1000
    }
}
