// Part of the Health Connect client stand-in (see ../HealthConnectClient.kt).
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.Record
import kotlin.reflect.KClass

/**
 * Read permissions derive from class names here, not from the library's fixed table.
 */
object HealthPermission {
    const val PREFIX = "android.permission.health."
    const val PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND = PREFIX + "READ_HEALTH_DATA_IN_BACKGROUND"
    const val PERMISSION_READ_HEALTH_DATA_HISTORY = PREFIX + "READ_HEALTH_DATA_HISTORY"

    /** StepsRecord → android.permission.health.READ_STEPS, HeartRateRecord → …READ_HEART_RATE. */
    fun getReadPermission(recordType: KClass<out Record>): String =
        PREFIX + "READ_" + recordType.simpleName!!.removeSuffix("Record").replace(Regex("(?<=.)(?=[A-Z])"), "_").uppercase()
}
