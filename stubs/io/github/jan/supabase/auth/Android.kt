// Stand-in for supabase-kt's Android-only members (ExternalAuthAction,
// AuthConfig.defaultExternalAuthAction, SupabaseClient.handleDeeplinks), which the served JVM
// artifacts lack. On top of those artifacts it does what the Android build does: auth redirects go
// to the deep link scheme://host, auth URLs open in the browser, and the deep link coming back
// exchanges the PKCE code for a session.
package io.github.jan.supabase.auth

import android.app.ActivityThread
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.annotations.SupabaseExperimental
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.WeakHashMap

sealed interface ExternalAuthAction {
    fun open(context: Context, url: String)

    /** A Custom Tab is a browser view: here the URL goes to the browser as an ACTION_VIEW intent. */
    class CustomTabs : ExternalAuthAction {
        override fun open(context: Context, url: String) = context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

private val externalAuthActions = WeakHashMap<AuthConfig, ExternalAuthAction>()

/** How auth URLs are opened. Setting it also points redirects at the deep link: set scheme and host first. */
@OptIn(SupabaseExperimental::class)
var AuthConfig.defaultExternalAuthAction: ExternalAuthAction
    get() = externalAuthActions[this] ?: ExternalAuthAction.CustomTabs()
    set(value) {
        externalAuthActions[this] = value
        defaultRedirectUrl = deepLinkOrNull
        urlLauncher = UrlLauncher { _, url -> value.open(ActivityThread.currentApplication(), url) }
    }

/** Completes a sign-in from the auth deep link: the PKCE code that it carries is exchanged for a session. */
fun SupabaseClient.handleDeeplinks(intent: Intent) {
    val data = intent.data ?: return
    if (data.scheme != auth.config.scheme || data.host != auth.config.host) return
    // Only a PKCE code is handled; supabase-kt's version also reads implicit-flow tokens from the
    // URL fragment and takes a success callback.
    val code = data.getQueryParameter("code") ?: return
    CoroutineScope(Dispatchers.IO).launch { auth.exchangeCodeForSession(code) }
}
