package com.mitetor.app.sync

/**
 * Picks "unknown" out of the source list by prefix matching against a list
 * of known source prefixes.
 */
class SourceClassifier(val knownPrefixes: List<String>) {
    /**
     * With no prefixes nothing is known, so unknownSteps sums every source.
     */
    fun isKnown(bundleId: String): Boolean = knownPrefixes.any { bundleId.startsWith(it) }
    fun unknownSteps(sources: List<SourceReading>): Long =
        sources.filter { !isKnown(it.bundleId) }.sumOf { it.steps }

    companion object {
        const val HEALTH_CONNECT_PACKAGE = "com.google.android.apps.healthdata"
    }
}
