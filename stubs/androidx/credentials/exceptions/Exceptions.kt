// Part of the Credential Manager stand-in (see ../CredentialManager.kt).
package androidx.credentials.exceptions

/**
 * The real class is abstract and also carries a type.
 */
open class GetCredentialException(errorMessage: String?) : Exception(errorMessage)

/** The user closed the account picker. */
class GetCredentialCancellationException(errorMessage: String? = null) : GetCredentialException(errorMessage)

class NoCredentialException(errorMessage: String? = null) : GetCredentialException(errorMessage)
