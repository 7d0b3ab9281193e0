// Part of the Health Connect client stand-in (see ../HealthConnectClient.kt).
package androidx.health.connect.client.time

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/** A range [start, end), given as instants or as local date-times in the device's zone. */
class TimeRangeFilter private constructor(val startTime: Instant, val endTime: Instant) {
    companion object {
        fun between(startTime: Instant, endTime: Instant) = TimeRangeFilter(startTime, endTime)

        /**
         * Local times are converted with the device's zone here; the library keeps them local and
         * applies each record's own offset.
         */
        fun between(startTime: LocalDateTime, endTime: LocalDateTime) = TimeRangeFilter(
            startTime.atZone(ZoneId.systemDefault()).toInstant(),
            endTime.atZone(ZoneId.systemDefault()).toInstant(),
        )
    }
}
