// Stand-in for the holder of the activity's back dispatcher.
package host

import android.window.OnBackInvokedDispatcher

class HostCallback {
    var dispatcher: OnBackInvokedDispatcher? = null
}
