package app.support

import android.graphics.Bitmap

/**
 * Bitmap acotado junto con las dimensiones de origen.
 */
data class BoundedBitmap(
    val bitmap: Bitmap? = null,
    val tooLarge: Boolean = true,
    val sourceWidth: Int = 0,
    val sourceHeight: Int = 0,
)
