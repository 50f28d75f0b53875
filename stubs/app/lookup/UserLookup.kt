// Stand-in for the Firebase auth plugin's current-user lookup.
package app.lookup

import app.authchannel.AuthAppRef
import app.core.AppHandle
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

object UserLookup {
    fun currentUser(app: AuthAppRef): FirebaseUser? = FirebaseAuth.getInstance(AppHandle.byName(app.appName)).currentUser
}
