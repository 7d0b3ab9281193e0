// Stand-in for androidx.credentials (Credential Manager), an AAR that Maven Central does not serve,
// together with the sign-in service behind it: each requested option is offered to its provider
// (for Google ID tokens, see GetGoogleIdOption), and the first that has a credential answers.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.NoCredentialException

open class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

abstract class CredentialOption {
    /** The provider's answer: a credential of the user's choosing, or null when it has none to offer. */
    internal abstract fun provide(context: Context): Credential?
}

class GetCredentialRequest(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()
        fun addCredentialOption(credentialOption: CredentialOption) = apply { options += credentialOption }
        fun build() = GetCredentialRequest(options.toList())
    }
}

class GetCredentialResponse(val credential: Credential)

class CredentialManager private constructor() {
    /**
     * Returns the first option that has a credential without asking the user, whereas the real
     * Credential Manager shows a picker of the credentials on offer.
     */
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse =
        request.credentialOptions.firstNotNullOfOrNull { it.provide(context) }?.let(::GetCredentialResponse)
            ?: throw NoCredentialException("No credentials available")

    companion object {
        fun create(context: Context) = CredentialManager()
    }
}
