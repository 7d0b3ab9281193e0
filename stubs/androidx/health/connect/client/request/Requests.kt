// Part of the Health Connect client stand-in (see ../HealthConnectClient.kt).
package androidx.health.connect.client.request

import androidx.health.connect.client.AggregateMetric
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Period
import kotlin.reflect.KClass

class AggregateGroupByPeriodRequest(
    val metrics: Set<AggregateMetric<*>>,
    val timeRangeFilter: TimeRangeFilter,
    val timeRangeSlicer: Period,
)

class AggregateGroupByDurationRequest(
    val metrics: Set<AggregateMetric<*>>,
    val timeRangeFilter: TimeRangeFilter,
    val timeRangeSlicer: Duration,
)

/**
 * The library's request also takes a dataOriginFilter and ascendingOrder.
 */
class ReadRecordsRequest<T : Record>(
    val recordType: KClass<T>,
    val timeRangeFilter: TimeRangeFilter,
    val pageSize: Int = 1000,
    val pageToken: String? = null,
)

class ChangesTokenRequest(val recordTypes: Set<KClass<out Record>>)
