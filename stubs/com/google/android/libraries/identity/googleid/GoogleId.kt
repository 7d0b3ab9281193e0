// Stand-in for Google's ID token library (com.google.android.libraries.identity.googleid), which
// Maven Central does not serve, and for Google's sign-in service behind it: it offers the Google
// accounts on the device (AccountManager, type com.google) and issues an unsigned ID token for the
// chosen one, addressed to the requested server client id.
package com.google.android.libraries.identity.googleid

import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import androidx.credentials.Credential
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.Base64
import java.util.UUID

/**
 * autoSelectEnabled is ignored here; without it, the library always shows the account picker.
 */
class GetGoogleIdOption(
    val serverClientId: String,
    val filterByAuthorizedAccounts: Boolean,
    val autoSelectEnabled: Boolean,
) : CredentialOption() {
    class Builder {
        private var serverClientId = ""
        private var filterByAuthorizedAccounts = true
        private var autoSelectEnabled = false
        fun setServerClientId(serverClientId: String) = apply { this.serverClientId = serverClientId }
        fun setFilterByAuthorizedAccounts(filterByAuthorizedAccounts: Boolean) = apply { this.filterByAuthorizedAccounts = filterByAuthorizedAccounts }
        fun setAutoSelectEnabled(autoSelectEnabled: Boolean) = apply { this.autoSelectEnabled = autoSelectEnabled }
        fun build() = GetGoogleIdOption(serverClientId, filterByAuthorizedAccounts, autoSelectEnabled)
    }

    /**
     * Offers the device's Google accounts, or only those that already signed in to this client when
     * filtered; the picker's choice is the first one offered.
     */
    override fun provide(context: Context): Credential? {
        val offered = AccountManager.get(context).getAccountsByType("com.google")
            .filter { !filterByAuthorizedAccounts || "$serverClientId/${it.name}" in authorized }
        val account = offered.firstOrNull() ?: return null
        authorized += "$serverClientId/${account.name}"
        val now = System.currentTimeMillis() / 1000
        val claims = buildJsonObject {
            put("iss", "https://accounts.google.com")
            put("aud", serverClientId)
            put("sub", UUID.nameUUIDFromBytes(account.name.toByteArray()).toString())
            put("email", account.name)
            put("iat", now)
            put("exp", now + 3600)
        }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val idToken = encoder.encodeToString("""{"alg":"none"}""".toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray()) + "."
        return CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, Bundle().apply { putString(KEY_ID_TOKEN, idToken) })
    }

    private companion object {
        /**
         * Authorizations last only for this process, while Google keeps them on the account.
         */
        val authorized = mutableSetOf<String>()
    }
}

internal const val KEY_ID_TOKEN = "id_token"

/**
 * This credential carries only the token; the library's also gives id, display name and profile
 * picture.
 */
class GoogleIdTokenCredential(val idToken: String) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"

        fun createFrom(data: Bundle) = GoogleIdTokenCredential(requireNotNull(data.getString(KEY_ID_TOKEN)) { "no Google ID token" })
    }
}
