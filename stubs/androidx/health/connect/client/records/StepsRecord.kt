// Part of the Health Connect client stand-in (see ../HealthConnectClient.kt).
package androidx.health.connect.client.records

import androidx.health.connect.client.AggregateMetric
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant

interface Record {
    val startTime: Instant
    val endTime: Instant
    val metadata: Metadata
}

/**
 * There are no checks here, while the library rejects counts outside 1 to 1,000,000.
 */
class StepsRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val count: Long,
    override val metadata: Metadata,
) : Record {
    companion object {
        val COUNT_TOTAL = AggregateMetric { records -> records.filterIsInstance<StepsRecord>().sumOf { it.count } }
    }
}
