// Stand-in for the Health Connect client (androidx.health.connect.client), an AAR that Maven
// Central does not serve. It holds in memory the step records that the device's other apps wrote
// (a run or test puts them in with insertRecords) and answers aggregates, paged reads and changes
// from them. The SDK status comes from the provider package being installed, the granted
// permissions from the app's granted Android permissions.
package androidx.health.connect.client

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlin.reflect.KClass

class AggregateMetric<T : Any>(internal val aggregate: (List<Record>) -> T)

class AggregationResult(private val values: Map<AggregateMetric<*>, Any>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(metric: AggregateMetric<T>): T? = values[metric] as T?
}

class AggregationResultGroupedByPeriod(val result: AggregationResult, val startTime: LocalDateTime)

class AggregationResultGroupedByDuration(val result: AggregationResult, val startTime: Instant)

class ReadRecordsResponse<T : Record>(val records: List<T>, val pageToken: String?)

interface Change

class UpsertionChange(val record: Record) : Change

class ChangesResponse(val changes: List<Change>, val nextChangesToken: String, val hasMore: Boolean, val changesTokenExpired: Boolean)

class PermissionController internal constructor(private val context: Context) {
    /** The Health Connect permissions that the app asks for in its manifest and holds. */
    suspend fun getGrantedPermissions(): Set<String> =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty()
            .filter { it.startsWith(HealthPermission.PREFIX) && context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            .toSet()
}

class HealthConnectClient private constructor(private val context: Context) {
    /** In the order written, which is also the change log that tokens point into. */
    private val records = mutableListOf<Record>()
    private class Token(val position: Int, val recordTypes: Set<KClass<out Record>>, val issuedAtMillis: Long)
    private val tokens = mutableMapOf<String, Token>()

    val permissionController = PermissionController(context)

    /** Stands for the other apps' writes: each record keeps the data origin it carries. */
    fun insertRecords(records: List<Record>) {
        this.records += records
    }

    suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> {
        val zone = ZoneId.systemDefault()
        val end = request.timeRangeFilter.endTime.atZone(zone).toLocalDateTime()
        var start = request.timeRangeFilter.startTime.atZone(zone).toLocalDateTime()
        val groups = mutableListOf<AggregationResultGroupedByPeriod>()
        while (start < end) {
            val next = minOf(start + request.timeRangeSlicer, end)
            aggregate(request.metrics, start.atZone(zone).toInstant(), next.atZone(zone).toInstant())
                ?.let { groups += AggregationResultGroupedByPeriod(it, start) }
            start = next
        }
        return groups
    }

    suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest): List<AggregationResultGroupedByDuration> {
        val end = request.timeRangeFilter.endTime
        var start = request.timeRangeFilter.startTime
        val groups = mutableListOf<AggregationResultGroupedByDuration>()
        while (start < end) {
            val next = minOf(start + request.timeRangeSlicer, end)
            aggregate(request.metrics, start, next)?.let { groups += AggregationResultGroupedByDuration(it, start) }
            start = next
        }
        return groups
    }

    /** A record counts in the slice that its start falls in; slices with no record are left out. */
    private fun aggregate(metrics: Set<AggregateMetric<*>>, from: Instant, to: Instant): AggregationResult? {
        val inSlice = records.filter { it.startTime >= from && it.startTime < to }
        if (inSlice.isEmpty()) return null
        return AggregationResult(metrics.associateWith { it.aggregate(inSlice) })
    }

    /** Records that start in the range, oldest first; the page token is where the next page begins. */
    suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val filter = request.timeRangeFilter
        val matching = records
            .filter { request.recordType.isInstance(it) && it.startTime >= filter.startTime && it.startTime < filter.endTime }
            .sortedBy { it.startTime }
        val offset = request.pageToken?.toInt() ?: 0
        val next = minOf(offset + request.pageSize, matching.size)
        @Suppress("UNCHECKED_CAST")
        return ReadRecordsResponse(matching.subList(offset, next) as List<T>, if (next < matching.size) next.toString() else null)
    }

    suspend fun getChangesToken(request: ChangesTokenRequest): String = issueToken(records.size, request.recordTypes)

    /** Changes since the token, a page at a time; a token that this store never issued or that is too old has expired. */
    suspend fun getChanges(changesToken: String): ChangesResponse {
        val token = tokens[changesToken]
        if (token == null || System.currentTimeMillis() - token.issuedAtMillis > TOKEN_LIFETIME_MILLIS) {
            return ChangesResponse(emptyList(), changesToken, hasMore = false, changesTokenExpired = true)
        }
        val end = minOf(token.position + CHANGES_PAGE, records.size)
        val changes = records.subList(token.position, end)
            .filter { record -> token.recordTypes.any { it.isInstance(record) } }
            .map(::UpsertionChange)
        return ChangesResponse(changes, issueToken(end, token.recordTypes), hasMore = end < records.size, changesTokenExpired = false)
    }

    private fun issueToken(position: Int, recordTypes: Set<KClass<out Record>>): String =
        UUID.randomUUID().toString().also { tokens[it] = Token(position, recordTypes, System.currentTimeMillis()) }

    companion object {
        const val SDK_UNAVAILABLE = 1
        const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2
        const val SDK_AVAILABLE = 3
        private const val PROVIDER_PACKAGE = "com.google.android.apps.healthdata"
        private const val CHANGES_PAGE = 1000
        private const val TOKEN_LIFETIME_MILLIS = 30L * 24 * 60 * 60 * 1000
        private var instance: HealthConnectClient? = null

        /**
         * Never gives SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED: the real check also looks at the
         * provider's version, and from Android 14 Health Connect is part of the platform, with no
         * package to install.
         */
        fun getSdkStatus(context: Context): Int = try {
            context.packageManager.getPackageInfo(PROVIDER_PACKAGE, 0)
            SDK_AVAILABLE
        } catch (e: PackageManager.NameNotFoundException) {
            SDK_UNAVAILABLE
        }

        /** One store per application, so a new application (a new device) starts empty. */
        @Synchronized
        fun getOrCreate(context: Context): HealthConnectClient {
            check(getSdkStatus(context) == SDK_AVAILABLE) { "Health Connect is not available on this device" }
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: HealthConnectClient(app).also { instance = it }
        }
    }
}
