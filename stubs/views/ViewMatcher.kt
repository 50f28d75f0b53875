// Stand-in for the view-visitor interface of a views utility library.
package views

import android.view.View

interface ViewMatcher {
    fun matchesViewClass(view: View?): Boolean
}
