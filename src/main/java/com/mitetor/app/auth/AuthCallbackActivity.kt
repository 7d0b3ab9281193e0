/*
 * Ends a browser sign-in: onCreate gives the launching intent to the Supabase client and finishes
 * in the same call, so no window is drawn.
 */
package com.mitetor.app.auth

import android.app.Activity
import android.os.Bundle
import com.mitetor.app.Supa
import io.github.jan.supabase.auth.handleDeeplinks

/** Receives the mitetor://auth-callback deep link, hands it to Supabase and closes; it shows nothing. */
class AuthCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The session can arrive after finish(), so callers wait on the client's session status.
        Supa.client.handleDeeplinks(intent)
        finish()
    }
}
