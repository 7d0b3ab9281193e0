/*
 * Builds one Supabase client with Auth and Postgrest, plus a backend that wraps it, and exposes
 * both process-wide. Callers must run init before reading either property.
 */
package com.mitetor.app

import com.mitetor.app.backend.SupabaseBackend
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.ExternalAuthAction
import io.github.jan.supabase.auth.defaultExternalAuthAction
import io.github.jan.supabase.auth.FlowType
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest

/**
 * Process-wide Supabase client + backend.
 */
object Supa {
    /**
     * Being lateinit, reading this before init has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var client: SupabaseClient
        private set
    lateinit var backend: SupabaseBackend
        private set

    /**
     * Synchronized together with the early return, so repeated or concurrent calls build the
     * client only once.
     */
    @Synchronized
    fun init() {
        if (::client.isInitialized) return
        // The settings supabase.url and supabase.key point the client elsewhere, e.g. at a local server.
        val supa = createSupabaseClient(
            System.getProperty("supabase.url", "https://project.example"),
            System.getProperty("supabase.key", "SUPABASE_PUBLISHABLE_KEY"),
        ) {
            install(Auth) {
                // Deep link that auth redirects return to.
                scheme = "mitetor"
                host = "auth-callback"
                // With PKCE, the session is obtained by exchanging the code delivered to that deep
                // link.
                flowType = FlowType.PKCE
                // External OAuth providers open in Custom Tabs rather than a separate browser app.
                defaultExternalAuthAction = ExternalAuthAction.CustomTabs()
            }
            install(Postgrest)
        }
        client = supa
        backend = SupabaseBackend(supa)
    }
}
