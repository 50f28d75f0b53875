// Stand-in for the face detector's FaceDetectorOptions.
package app.vision

class DetectorOptions {
    val minFaceSize = 0.1f
}
