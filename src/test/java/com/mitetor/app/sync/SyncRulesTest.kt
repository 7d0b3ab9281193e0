/*
 * Unit tests for the pure parts of sync. SyncWindow picks the days to read from league windows,
 * SyncPolicy decides whether a pass reads at all, DayBucketer turns step records and hour buckets
 * into per-day readings in one zone, and StepsPayloadBuilder with SourceClassifier renders those
 * days as the upload JSON. Everything hangs off a fixed today, so results don't depend on the
 * clock.
 */
package com.mitetor.app.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

private val today = LocalDate.of(2026, 3, 10)

/**
 * Builds a league that started yesterday by default and ends 30 days out; the id includes status
 * and grace, so leagues in one list differ.
 */
private fun league(status: String, graceHours: Int, start: LocalDate = today.minusDays(1)) =
    LeagueWindow("l-$status-$graceHours", start, today.plusDays(30), status, graceHours)

class SyncWindowTest {
    @Test
    fun lookbackFollowsTheLongestGraceOfUnfinishedLeagues() {
        // No league gives five days back to today inclusive; a pending league with no grace gives
        // three, an active one with 30 hours of grace gives five over a pending one's one hour,
        // and an ended league's grace is ignored.
        assertEquals(today.minusDays(5)..today, SyncWindow.compute(emptyList(), today))
        assertEquals(today.minusDays(3), SyncWindow.compute(listOf(league("pending", 0)), today).start)
        assertEquals(today.minusDays(5), SyncWindow.compute(listOf(league("active", 30), league("pending", 1)), today).start)
        assertEquals(today.minusDays(5), SyncWindow.compute(listOf(league("ended", 240)), today).start)
    }

    @Test
    fun activeLeagueStartWidensTheWindowUpToTheCap() {
        // An active league's start pulls the window back to it, 20 days here; a pending league's
        // start does not, and a start 100 days back is capped at 59 days.
        assertEquals(today.minusDays(20), SyncWindow.compute(listOf(league("active", 0, today.minusDays(20))), today).start)
        assertEquals(today.minusDays(3), SyncWindow.compute(listOf(league("pending", 0, today.minusDays(20))), today).start)
        assertEquals(today.minusDays(59), SyncWindow.compute(listOf(league("active", 0, today.minusDays(100))), today).start)
    }
}

class SyncPolicyTest {
    private val now = 1_000_000_000L
    /**
     * NONE is a feed with nothing changed, no expired token and no more pages.
     */
    private val quiet = SyncPolicy.ChangeProbe.NONE

    private fun read(lastSynced: Long, probe: SyncPolicy.ChangeProbe?, force: Boolean = false) =
        SyncPolicy.shouldRead(force = force, lastSyncedAtMillis = lastSynced, nowMillis = now, probe = probe)

    @Test
    fun forceFirstSyncSignalOrMissingProbeAlwaysRead() {
        // A last sync of 0 counts as never synced; changed, tokenExpired, hasMore or no probe at
        // all each force a read even one millisecond after the last sync.
        assertTrue(read(now - 1, quiet, force = true))
        assertTrue(read(0L, quiet))
        assertTrue(read(now - 1, quiet.copy(changed = true)))
        assertTrue(read(now - 1, quiet.copy(tokenExpired = true)))
        assertTrue(read(now - 1, quiet.copy(hasMore = true)))
        assertTrue(read(now - 1, null))
    }

    @Test
    fun silentFeedSkipsUntilTheQuietWindowIsOver() {
        // A quiet feed skips reads until MAX_QUIET_MILLIS has passed, that bound included; one
        // millisecond more reads, and so does a last sync in the future.
        assertFalse(read(now - 1, quiet))
        assertFalse(read(now - SyncPolicy.MAX_QUIET_MILLIS, quiet))
        assertTrue(read(now - SyncPolicy.MAX_QUIET_MILLIS - 1, quiet))
        assertTrue(read(now + 1, quiet))
    }
}

class DayBucketerTest {
    private val zone = ZoneId.of("America/New_York")
    /**
     * Turns a New York wall time into epoch millis, so days follow that zone rather than UTC.
     */
    private fun at(day: LocalDate, hour: Int, minute: Int = 0) = day.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()
    private fun record(bundleId: String, day: LocalDate, hour: Int, count: Long, manual: Boolean = false, minute: Int = 0) =
        StepRecordLite(at(day, hour, minute), count, bundleId, "Pixel 9".takeIf { !manual }, manual)

    @Test
    fun recordsCountOnTheLocalDayTheyStart() {
        // 23:30 local is already 03:30 UTC the next day, yet counts on today; the second day gets
        // no sources.
        val late = record("com.a", today, 23, 400, minute = 30)
        val days = DayBucketer.readings(today, today.plusDays(1), zone, mapOf(today to 400L), listOf(late), emptyList())
        assertEquals(listOf(400L, 0L), days.map { it.sources.sumOf { s -> s.steps } })
        assertEquals(listOf(today, today.plusDays(1)), days.map { it.date })
    }

    @Test
    fun cleanStepsLeaveOutManualOnesAndNeverGoBelowZero() {
        val records = listOf(record("com.a", today, 9, 700), record("com.a", today, 10, 300, manual = true),
            record("com.b", today.plusDays(1), 9, 1000, manual = true))
        val days = DayBucketer.readings(today, today.plusDays(1), zone, mapOf(today to 1000L, today.plusDays(1) to 800L), records, emptyList())
        // Clean is the total less manual steps, floored at zero: 1000 − 300 = 700 today, and 800 −
        // 1000 gives 0 the next day.
        assertEquals(listOf(700L, 0L), days.map { it.stepsClean })
    }

    @Test
    fun sourcesGroupByAppAndManualFlagLargestFirst() {
        val records = listOf(record("com.b", today, 9, 500), record("com.a", today, 10, 500), record("com.c", today, 11, 900),
            record("com.a", today, 12, 200), record("com.a", today, 13, 100, manual = true))
        // The lambda gives each bundle id its display name.
        val sources = DayBucketer.readings(today, today, zone, mapOf(today to 2200L), records, emptyList()) { "App $it" }.single().sources
        // com.a's two automatic records merge to 700, its manual one stays a separate entry
        // without a device, and entries run from most steps to fewest.
        assertEquals(listOf(SourceReading("com.c", "App com.c", "Pixel 9", 900, false), SourceReading("com.a", "App com.a", "Pixel 9", 700, false),
            SourceReading("com.b", "App com.b", "Pixel 9", 500, false), SourceReading("com.a", "App com.a", null, 100, true)), sources)
    }

    @Test
    fun everyDayFromToIsReadWithItsBusiestHour() {
        val hours = listOf(HourBucketLite(at(today, 9), 300), HourBucketLite(at(today, 10), 900), HourBucketLite(at(today.plusDays(2), 8), 50))
        // Every day from from to to is read, even without a total or records; the busiest hour is
        // the largest bucket of that day, 900 of 300 and 900, and a to before from gives no days.
        val days = DayBucketer.readings(today, today.plusDays(2), zone, mapOf(today to 1200L), emptyList(), hours)
        assertEquals(listOf(DayReading(today, 1200, 1200, 900, emptyList()), DayReading(today.plusDays(1), 0, 0, 0, emptyList()),
            DayReading(today.plusDays(2), 0, 0, 50, emptyList())), days)
        assertEquals(emptyList<DayReading>(), DayBucketer.readings(today, today.minusDays(1), zone, emptyMap(), emptyList(), hours))
    }
}

class StepsPayloadBuilderTest {
    private val observedAt = Instant.parse("2026-03-10T08:15:30Z")
    /**
     * com.fitbit is the only known prefix here.
     */
    private val classifier = SourceClassifier(listOf("com.fitbit"))

    @Test
    fun dayGoesOnTheWireInSnakeCase() {
        val day = DayReading(today, 1000, 700, 400, listOf(
            SourceReading("com.fitbit.FitbitMobile", "Fitbit", "Charge 6", 700, false),
            SourceReading("com.google.android.apps.healthdata", "Health Connect", null, 300, true)))
        // Manual is the manual source's 300; unknown is also 300 because only the non-com.fitbit
        // bundle lacks a known prefix; client_observed_at is the given instant in UTC.
        val expected = """[{"date":"2026-03-10","provider":"health_connect","steps_total":1000,"steps_clean":700,"steps_manual":300,""" +
            """"steps_unknown_source":300,"max_hourly":400,"sources":[""" +
            """{"bundle_id":"com.fitbit.FitbitMobile","name":"Fitbit","device":"Charge 6","steps":700,"was_user_entered":false},""" +
            """{"bundle_id":"com.google.android.apps.healthdata","name":"Health Connect","device":null,"steps":300,"was_user_entered":true}],""" +
            """"client_observed_at":"2026-03-10T08:15:30Z"}]"""
        assertEquals(Json.parseToJsonElement(expected), StepsPayloadBuilder.build(listOf(day), classifier, observedAt))
    }

    @Test
    fun cleanAboveTotalIsCappedAndManualStaysAtZero() {
        // Clean 1200 over a total of 1000 is capped at 1000, and with no sources manual stays 0.
        val day = StepsPayloadBuilder.build(listOf(DayReading(today, 1000, 1200, 0, emptyList())), classifier, observedAt)[0].jsonObject
        assertEquals(1000L, day.getValue("steps_clean").jsonPrimitive.long)
        assertEquals(0L, day.getValue("steps_manual").jsonPrimitive.long)
        assertEquals(0, day.getValue("sources").jsonArray.size)
    }

    @Test
    fun unknownSourcesAreThoseNoKnownPrefixStarts() {
        val sources = listOf(SourceReading("com.fitbit.app", "F", null, 500, false), SourceReading("org.walker", "W", null, 200, false),
            SourceReading("com.fit", "X", null, 50, false))
        // com.fit doesn't start with com.fitbit, so unknown is 200 + 50 = 250; with no known
        // prefixes all 750 count.
        assertEquals(250L, classifier.unknownSteps(sources))
        assertEquals(750L, SourceClassifier(emptyList()).unknownSteps(sources))
    }
}
