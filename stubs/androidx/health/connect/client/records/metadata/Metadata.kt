// Part of the Health Connect client stand-in (see ../../HealthConnectClient.kt).
package androidx.health.connect.client.records.metadata

/** The app that wrote a record, the device and how it was recorded. */
class Metadata(val dataOrigin: DataOrigin, val device: Device? = null, val recordingMethod: Int = 0) {
    companion object {
        const val RECORDING_METHOD_MANUAL_ENTRY = 3
    }
}

class DataOrigin(val packageName: String)

/**
 * The library's Device also carries manufacturer and type.
 */
class Device(val model: String?)
