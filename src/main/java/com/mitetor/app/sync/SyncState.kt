package com.mitetor.app.sync

import android.content.Context
import androidx.core.content.edit

/** Durable record of when sync last ran, plus the one-shot Health Connect token
 *  that asks "has anything changed since I last looked?". */
class SyncState(context: Context) {
    /**
     * Stored in the private "sync" preferences file, which clear() wipes as a whole.
     */
    private val prefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE)

    /**
     * 0 means no sync has succeeded yet.
     */
    var lastSyncedAtMillis: Long
        get() = prefs.getLong("last_synced_at", 0L)
        set(v) = prefs.edit { putLong("last_synced_at", v) }

    /**
     * Null after a successful sync; otherwise holds the reason the latest attempt failed.
     */
    var lastError: String?
        get() = prefs.getString("last_error", null)
        set(v) = prefs.edit { putString("last_error", v) }

    /** Health Connect changes token captured at the END of the last successful
     *  sync, i.e. a baseline for "has anything changed since then?" */
    var changesToken: String?
        get() = prefs.getString("changes_token", null)
        set(v) = prefs.edit { putString("changes_token", v) }

    /** Removes all stored sync state. */
    fun clear() = prefs.edit { clear() }
}
