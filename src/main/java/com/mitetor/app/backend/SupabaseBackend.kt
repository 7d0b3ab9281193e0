package com.mitetor.app.backend

import android.util.Log
import com.mitetor.app.sync.LeagueWindow
import com.mitetor.app.sync.SyncBackend
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate

/**
 * [SyncBackend] backed by Supabase. Operations map to these RPCs and tables:
 *  - [syncSteps] / [myLeagues] / [knownPrefixes] — sync_steps / my_leagues /
 *    the known_sources table
 *  - [ensureProfileTimezone] — patches the profiles row's timezone to the device
 *    zone once per process when it differs.
 */
class SupabaseBackend(private val supabase: SupabaseClient) : SyncBackend {

    /** The signed-in user id, or null before sign-in. */
    fun currentUserId(): String? = supabase.auth.currentUserOrNull()?.id

    /** Suspends until the auth plugin has finished initializing its session. */
    suspend fun awaitSession() {
        supabase.auth.awaitInitialization()
    }

    override suspend fun myLeagues(): List<LeagueWindow> =
        supabase.postgrest
            .rpc("my_leagues")
            .decodeList<LeagueRow>()
            .map {
                // LocalDate.parse accepts only ISO-8601 dates and throws on any other format,
                // which fails the whole list.
                LeagueWindow(
                    id = it.id,
                    startDate = LocalDate.parse(it.startDate),
                    endDate = LocalDate.parse(it.endDate),
                    status = it.status,
                    syncGraceHours = it.syncGraceHours
                )
            }

    override suspend fun knownPrefixes(): List<String> =
        supabase.postgrest
            .from("known_sources")
            .select(Columns.raw("bundle_id_prefix"))
            .decodeList<KnownSourceRow>()
            .map { it.bundleIdPrefix }

    /** Passes [days] straight through as the `_days` jsonb argument. */
    override suspend fun syncSteps(days: JsonArray): Int =
        supabase.postgrest
            .rpc(
                function = "sync_steps",
                parameters = buildJsonObject { put("_days", days) }
            )
            .decodeAs<Int>()

    /**
     * Volatile so a write from one thread is seen by callers on other threads.
     */
    @Volatile
    private var timezoneChecked = false

    @Serializable
    private data class ProfileRow(val timezone: String)

    /**
     * Once per process, reads the profile's timezone and updates it to [zoneId]
     * when it differs. A failure re-arms the check and is only logged.
     */
    override suspend fun ensureProfileTimezone(zoneId: String) {
        if (timezoneChecked) return
        /**
         * Set before any network call so concurrent or later calls return early; the catch below
         * clears it again so a failure is retried.
         */
        timezoneChecked = true
        /**
         * With no signed-in user this clears the flag and returns, so the check runs again once a
         * user signs in.
         */
        val userId = currentUserId() ?: run { timezoneChecked = false; return }
        try {
            // first() throws when no profile row matches; the catch treats that like any other
            // failure.
            val current =
                supabase.postgrest.from("profiles").select(Columns.raw("timezone")) {
                    filter { eq("id", userId) }
                }.decodeList<ProfileRow>().first().timezone
            // A matching zone means no update is sent.
            if (current == zoneId) return
            supabase.postgrest.from("profiles").update({ set("timezone", zoneId) }) {
                filter { eq("id", userId) }
            }
        } catch (e: Exception) {
            // Re-arms the check so the next call tries again.
            timezoneChecked = false
            Log.w(TAG, "profile time zone bootstrap failed: ${e.message}")
        }
    }

    /** Registers [token] as this device's android alert push token. */
    suspend fun registerPushToken(token: String) {
        supabase.postgrest.rpc(
            function = "register_device_token",
            parameters = buildJsonObject {
                // Platform, kind and environment are fixed; only the token varies per call.
                put("_platform", "android")
                put("_kind", "alert")
                put("_token", token)
                put("_env", "production")
            }
        )
    }

    /** Removes [token] from the server's device tokens. */
    suspend fun unregisterPushToken(token: String) {
        supabase.postgrest.rpc(
            function = "unregister_device_token",
            parameters = buildJsonObject { put("_token", token) }
        )
    }

    // --- transport DTOs ---

    @Serializable
    private data class LeagueRow(
        val id: String,
        @SerialName("start_date") val startDate: String,
        @SerialName("end_date") val endDate: String,
        val status: String,
        @SerialName("sync_grace_hours") val syncGraceHours: Int
    )

    @Serializable
    private data class KnownSourceRow(
        @SerialName("bundle_id_prefix") val bundleIdPrefix: String
    )

    private companion object {
        const val TAG = "MiteTor"
    }
}
