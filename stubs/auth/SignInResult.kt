// Stand-in for the sign-in API's begin-sign-in result (BeginSignInResult).
package auth

import android.app.PendingIntent

class SignInResult(val pendingIntent: PendingIntent)
