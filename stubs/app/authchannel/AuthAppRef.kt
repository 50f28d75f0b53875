// Stand-in for the Firebase auth plugin's pigeon app reference and result.
package app.authchannel

data class AuthAppRef(val appName: String, val tenantId: String? = null)

interface AuthResultCallback {
    fun success(value: Any?)
    fun error(error: Throwable)
}
