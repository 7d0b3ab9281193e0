package com.mitetor.app.sync

import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Maps per-day readings to the upload payload. Takes the classifier and
 * observation time as arguments. */
object StepsPayloadBuilder {
    /**
     * Sent unchanged in every day object.
     */
    const val PROVIDER = "health_connect"

    fun build(
        readings: List<DayReading>,
        classifier: SourceClassifier,
        observedAt: Instant,
    ): JsonArray = buildJsonArray {
        for (r in readings) {
            // Clean steps never exceed the total, so manual steps are never
            // negative on the wire.
            val safeClean = minOf(r.stepsClean, r.stepsTotal)
            addJsonObject {
                put("date", r.date.toString()) // local date
                put("provider", PROVIDER)
                put("steps_total", r.stepsTotal)
                put("steps_clean", safeClean)
                // Example: total 1000, clean 1200 → clean clamps to 1000, manual 0; total 1000,
                // clean 700 → manual 300.
                put("steps_manual", (r.stepsTotal - safeClean).coerceAtLeast(0L))
                // Depends on the known prefixes fetched for this pass, so the same day can count
                // differently on another pass.
                put("steps_unknown_source", classifier.unknownSteps(r.sources))
                put("max_hourly", r.maxHourly)
                putJsonArray("sources") {
                    for (s in r.sources) {
                        addJsonObject {
                            put("bundle_id", s.bundleId)
                            put("name", s.name)
                            // emit device explicitly as JSON null when unknown
                            if (s.device == null) put("device", JsonNull) else put("device", s.device)
                            put("steps", s.steps)
                            put("was_user_entered", s.manual) // wire snake_case
                        }
                    }
                }
                // Every day object carries the same observedAt, formatted in UTC with a trailing
                // Z.
                put("client_observed_at", DateTimeFormatter.ISO_INSTANT.format(observedAt))
            }
        }
    }
}
