/*
 * Test helpers around one in-process Supabase server and the app's shared Supa client. server
 * starts lazily with two known source prefixes. signIn puts a Google account on the shadowed
 * device and runs the app's own Google sign-in. signOut clears the client session so that tests
 * don't share a user.
 */
package com.mitetor.app

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import com.mitetor.app.auth.GoogleSignIn
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import supabase.standin.SupabaseServer
import java.net.URI

/** The Supabase stand-in for this test JVM, at the address that the build gives in supabase.url. */
object StandIn {
    const val WEB_CLIENT_ID = "mitetor-web.apps.example"
    const val ACCOUNT = "ada@example.com"

    /**
     * The two prefixes are the step sources the server reports as known; SyncWorkTest counts
     * com.fitbit and com.sec.android apps as known through them, and org.walker as unknown.
     */
    val server: SupabaseServer by lazy {
        SupabaseServer().start(URI(System.getProperty("supabase.url")).port).apply {
            addKnownSource("com.fitbit")
            addKnownSource("com.sec.android")
        }
    }

    /** Signs in with "Continue with Google" as the device's Google account; returns the user id. */
    fun signIn(app: Application): String {
        // Reading server starts the lazy server before sign-in needs it.
        server
        shadowOf(AccountManager.get(app)).addAccount(Account(ACCOUNT, "com.google"))
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        runBlocking { GoogleSignIn.signIn(activity, Supa.client, WEB_CLIENT_ID) }
        return Supa.backend.currentUserId()!!
    }

    /** Supa lives as long as the JVM, as in a process: each test starts signed out. */
    fun signOut() = runBlocking {
        Supa.backend.awaitSession()
        Supa.client.auth.clearSession()
    }
}
