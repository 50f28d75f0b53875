// Stand-in for a lifecycle observer lambda that hands the activity's back dispatcher on when created.
package observers

import androidx.fragment.app.A_2
import host.HostCallback

class CallbackObserver(val kind: Int, val callback: HostCallback?, val owner: A_2) {
    fun onCreate() {
        callback?.dispatcher = owner.onBackInvokedDispatcher
    }
}
