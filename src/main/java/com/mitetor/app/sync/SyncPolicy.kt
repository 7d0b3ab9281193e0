package com.mitetor.app.sync

/**
 * The quiet-period gate in front of the Health Connect aggregate read.
 *
 * A change-feed probe answers "did new data land?"; [shouldRead] decides
 * whether to read on top of it. A forced sync always reads. A non-forced sync
 * reads on a genuine signal, but if the feed has stayed silent for longer than
 * [MAX_QUIET_MILLIS] it reads anyway, capping how stale an un-signalled edit
 * can become.
 */
object SyncPolicy {

    /** Longest silent stretch a non-forced sync will trust the change feed for. */
    const val MAX_QUIET_MILLIS: Long = 6L * 60 * 60 * 1000 // 6 h

    /**
     * What the feed probe found. [changed], [tokenExpired] and [hasMore] each
     * force a read.
     */
    data class ChangeProbe(val changed: Boolean, val tokenExpired: Boolean, val hasMore: Boolean) {
        /**
         * Any one flag is enough; all three false counts as a silent feed.
         */
        val anything: Boolean get() = changed || tokenExpired || hasMore
        /**
         * NONE is a silent probe, not a missing one: NONE inside the quiet window skips, null
         * reads.
         */
        companion object { val NONE = ChangeProbe(changed = false, tokenExpired = false, hasMore = false) }
    }

    /**
     * Should this pass read steps now?
     * - [force] → always.
     * - never synced yet → always.
     * - changed / token-expired / more-pending → always (a real signal).
     * - no probe → always.
     * - else (quiet poll) → only once the silent stretch exceeds [MAX_QUIET_MILLIS].
     */
    fun shouldRead(
        force: Boolean,
        lastSyncedAtMillis: Long,
        nowMillis: Long,
        probe: ChangeProbe?,
    ): Boolean {
        if (force) return true
        // Zero is treated as never synced, so the first pass always reads.
        if (lastSyncedAtMillis == 0L) return true
        if (probe?.anything == true) return true
        // A negative gap (sync time in the future) also reads.
        val gap = nowMillis - lastSyncedAtMillis
        // Example: MAX_QUIET_MILLIS is 21,600,000; a gap of exactly that does not read, one
        // millisecond more does.
        if (gap < 0L || gap > MAX_QUIET_MILLIS) return true
        // Probe unknown inside the quiet window → read anyway.
        return probe == null
    }
}
