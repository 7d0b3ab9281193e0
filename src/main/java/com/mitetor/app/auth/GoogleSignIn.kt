/*
 * Signs into Supabase with Google in three steps. It shows the Credential Manager account picker,
 * checks that a Google ID token credential came back, and passes that token to Supabase Auth. A
 * cancelled picker surfaces as Cancelled. A missing credential becomes an IllegalStateException,
 * and an empty client id fails before any UI appears.
 */
package com.mitetor.app.auth

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.IDToken

/**
 * "Continue with Google".
 *
 * Credential Manager needs an Activity (for its credential-picker UI), so
 * [signIn] takes one. Gets a Google ID token and exchanges it for a
 * Supabase session. Does NOT navigate on success.
 */
object GoogleSignIn {

    /**
     * Lets callers tell a dismissed picker apart from a real failure.
     */
    class Cancelled : Exception("cancelled")

    const val NOT_CONFIGURED = "Google sign-in isn't configured yet"

    /**
     * A blank or whitespace-only id such as "  " counts as not configured.
     */
    fun isConfigured(webClientId: String): Boolean = webClientId.isNotBlank()

    suspend fun signIn(
        activity: Activity,
        supabase: SupabaseClient,
        webClientId: String,
    ) {
        // Throws IllegalArgumentException before Credential Manager is touched.
        require(isConfigured(webClientId)) { "Google sign-in isn't configured yet — set GOOGLE_WEB_CLIENT_ID in android/local.properties" }

        // Lists every Google account on the device, not only ones already authorized, and never
        // auto-selects one. The server client id becomes the token's audience.
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(webClientId)
            .setAutoSelectEnabled(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()

        val credentialResponse = try {
            // Suspends until the user picks an account. Exceptions other than the two caught here
            // propagate unchanged.
            CredentialManager.create(activity).getCredential(activity, request)
        } catch (_: GetCredentialCancellationException) {
            throw Cancelled()
        } catch (e: NoCredentialException) {
            throw IllegalStateException(
                "No Google account on this phone, or the Android OAuth client for this build's signing key is missing (${e.message})",
                e,
            )
        }

        val credential = credentialResponse.credential
        // Fails with IllegalStateException when any other credential type comes back.
        check(
            credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
        ) { "Unexpected credential type ${credential.type}" }

        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        // Exchanges the Google ID token for a Supabase session. The provider tells Supabase which
        // issuer to verify against.
        supabase.auth.signInWith(IDToken) {
            this.idToken = idToken
            provider = Google
        }
    }
}
