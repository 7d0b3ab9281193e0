package com.mitetor.app.sync

import kotlinx.serialization.json.JsonArray

/** Where the synced artifact goes. */
interface SyncBackend {
    /** My league time windows. */
    suspend fun myLeagues(): List<LeagueWindow>
    /**
     * Fed to SourceClassifier on every pass.
     */
    suspend fun knownPrefixes(): List<String>
    /**
     * The returned count becomes SyncResult.daysUploaded.
     */
    suspend fun syncSteps(days: JsonArray): Int

    /** Persist the device timezone as the user's profile timezone. */
    suspend fun ensureProfileTimezone(zoneId: String)
}
