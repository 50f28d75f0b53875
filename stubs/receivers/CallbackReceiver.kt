// Stand-in for the sign-in controller's result receiver.
package receivers

import android.os.Handler
import android.os.ResultReceiver
import credentials.SignInController

class CallbackReceiver(val controller: SignInController, handler: Handler, val kind: Int) : ResultReceiver(handler)
