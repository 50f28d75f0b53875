// Stand-in for the credentials library's HiddenActivity, which runs the sign-in pending intent.
package androidx.credentials.playservices.controllers.identityauth

import android.app.Activity

/**
 * The body is empty in this stub, so it never launches a pending intent or returns a result,
 * unlike the library's HiddenActivity, which does so from onCreate.
 */
class HiddenActivity : Activity()
