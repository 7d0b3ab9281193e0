package com.mitetor.app.sync

import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId

/**
 * One sync pass: stamps the profile timezone, fetches league windows, reads
 * step data inside the computed window, classifies sources, and uploads.
 *
 * [zone] is the device timezone; it is sent as the profile timezone and used
 * to determine today and to read days.
 */
class SyncEngine(
    private val source: StepSource,
    private val backend: SyncBackend,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val clock: Clock = Clock.systemUTC(),
) {
    suspend fun syncNow(): SyncResult {
        // Runs first, so the timezone is stored even when a later read or upload throws.
        backend.ensureProfileTimezone(zone.id)
        val leagues = backend.myLeagues()
        // Today is taken in the device zone, not UTC; near midnight the two dates can differ by
        // one day.
        val today = LocalDate.now(clock.withZone(zone))
        val range = SyncWindow.compute(leagues, today)

        val readings = source.readDays(range.start, range.endInclusive, zone)
        val classifier = SourceClassifier(backend.knownPrefixes())

        val payload = StepsPayloadBuilder.build(readings, classifier, clock.instant())
        val uploaded = backend.syncSteps(payload)
        // Read after the upload, so it is never earlier than the client_observed_at sent in the
        // payload.
        return SyncResult(daysUploaded = uploaded, syncedAt = clock.instant())
    }
}
