// Stand-in for the credential manager's callback (CredentialManagerCallback).
package callback

interface CredentialCallback {
    fun onResult(result: Any?)
    fun onError(e: Exception)
}
