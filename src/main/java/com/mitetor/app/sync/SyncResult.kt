/*
 * Holds what one SyncEngine.syncNow pass returns.
 */
package com.mitetor.app.sync

import java.time.Instant

/**
 * daysUploaded is the count the backend reports; syncedAt is taken after upload.
 */
data class SyncResult(val daysUploaded: Int, val syncedAt: Instant)
