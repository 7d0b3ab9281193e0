package com.mitetor.app.auth

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Apple

/**
 * "Continue with Apple".
 *
 * Starts Supabase's Apple OAuth flow in the browser. Does NOT navigate on
 * success; the session arrives through the `mitetor://auth-callback`
 * deep link.
 */
object AppleSignIn {

    suspend fun start(supabase: SupabaseClient) {
        // When this returns the user is not yet signed in; the session arrives later through the
        // deep link.
        supabase.auth.signInWith(Apple)
    }
}
