package com.mitetor.app

import com.mitetor.app.backend.SupabaseBackend
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.SupabaseClientBuilder
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.ExternalAuthAction
import io.github.jan.supabase.auth.FlowType
import io.github.jan.supabase.postgrest.Postgrest

/**
 * Process-wide Supabase client + backend.
 */
object Supa {
    lateinit var client: SupabaseClient
        private set
    lateinit var backend: SupabaseBackend
        private set

    @Synchronized
    fun init() {
        // Repeat calls do nothing, and @Synchronized stops two threads from building two clients.
        if (::client.isInitialized) return
        val supa = SupabaseClientBuilder("https://project.example", "SUPABASE_PUBLISHABLE_KEY").apply {
            install(Auth) {
                // Deep link that auth redirects return to.
                scheme = "mitetor"
                host = "auth-callback"
                flowType = FlowType.PKCE
                defaultExternalAuthAction = ExternalAuthAction.CustomTabs()
            }
            install(Postgrest)
        }.build()
        client = supa
        backend = SupabaseBackend(supa)
    }
}
