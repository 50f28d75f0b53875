/*
 * Holds integer box edges in left, top, right, bottom order, compared by value.
 */
package support

data class BoundingBox(val left: Int, val top: Int, val right: Int, val bottom: Int)
