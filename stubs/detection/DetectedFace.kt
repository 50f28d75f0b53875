// Stand-in for the face detector's Face.
package detection

import android.graphics.Rect

class DetectedFace(val boundingBox: Rect)
