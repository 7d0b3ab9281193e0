// Part of the Health Connect client stand-in (see ../../HealthConnectClient.kt).
package androidx.health.connect.client.records.metadata

/** The app that wrote a record; [recordingMethod] 3 is a manual entry. */
class Metadata(val dataOrigin: DataOrigin, val device: Device? = null, val recordingMethod: Int = 0)

class DataOrigin(val packageName: String)

class Device(val model: String?)
