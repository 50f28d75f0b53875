// Stand-in for the credentials controllers' base class and its hidden-activity intent setup.
package base

import android.content.Intent
import android.os.ResultReceiver

abstract class BaseController {
    companion object {
        @JvmStatic
        fun prepareIntent(resultReceiver: ResultReceiver, intent: Intent, typeTag: String) {
            intent.putExtra("TYPE", typeTag)
            intent.putExtra("ACTIVITY_REQUEST_CODE", 1)
            intent.putExtra("RESULT_RECEIVER", resultReceiver)
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        }
    }
}
