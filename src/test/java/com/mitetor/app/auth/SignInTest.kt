package com.mitetor.app.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.mitetor.app.StandIn
import com.mitetor.app.Supa
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signedOut() = StandIn.signOut()

    @Test
    fun googleSignsInTheDeviceAccount() {
        val user = StandIn.signIn(app)
        assertEquals(StandIn.server.users.values.single { it.provider == "google" && it.email == StandIn.ACCOUNT }.id, user)
    }

    @Test
    fun googleSignInFailsWithoutClientIdOrAccount() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        // A blank web client id is rejected with IllegalArgumentException; a valid id still fails
        // with IllegalStateException, since no Google account was added to this device.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { GoogleSignIn.signIn(activity, Supa.client, " ") } }
        assertThrows(IllegalStateException::class.java) { runBlocking { GoogleSignIn.signIn(activity, Supa.client, StandIn.WEB_CLIENT_ID) } }
        // Neither failure may leave a session behind.
        assertNull(Supa.backend.currentUserId())
    }

    @Test
    fun appleSignInCompletesThroughTheDeepLink() {
        StandIn.server
        runBlocking { AppleSignIn.start(Supa.client) }
        // Robolectric records the browser intent as the next started activity instead of opening
        // it.
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val authorize = browser.data!!
        assertEquals("/auth/v1/authorize", authorize.path)
        assertEquals("apple", authorize.getQueryParameter("provider"))
        assertEquals("mitetor://auth-callback", authorize.getQueryParameter("redirect_to"))
        // A code challenge means the callback carries a code that the client must exchange for a
        // session.
        assertNotNull(authorize.getQueryParameter("code_challenge"))

        val page = URL(authorize.toString()).openConnection() as HttpURLConnection
        // Without following the redirect, the Location header is the callback URL the browser
        // would open.
        page.instanceFollowRedirects = false
        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
        // Shows the manifest routes that URL to AuthCallbackActivity.
        assertEquals(AuthCallbackActivity::class.java.name, app.packageManager.resolveActivity(deepLink, 0)!!.activityInfo.name)
        val callback = Robolectric.buildActivity(AuthCallbackActivity::class.java, deepLink).create().get()
        assertTrue(callback.isFinishing)
        // The exchange finishes after the activity has finished, so the test waits up to ten
        // seconds for Authenticated.
        runBlocking { withTimeout(10_000) { Supa.client.auth.sessionStatus.first { it is SessionStatus.Authenticated } } }
        assertEquals(StandIn.server.users.values.single { it.provider == "apple" }.id, Supa.backend.currentUserId())
    }

    @Test
    fun pushTokenIsStoredThenRemoved() {
        val user = StandIn.signIn(app)
        runBlocking { Supa.backend.registerPushToken("push-token-1") }
        // The server keeps each token as a JSON row whose user_id must be the signed-in user.
        assertEquals(user, StandIn.server.deviceTokens.getValue("push-token-1").getValue("user_id").jsonPrimitive.content)
        runBlocking { Supa.backend.unregisterPushToken("push-token-1") }
        assertFalse("push-token-1" in StandIn.server.deviceTokens)
    }
}
