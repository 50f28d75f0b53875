// Stand-ins for two renamed library helpers: Y4_2, the embedding's generated-plugin registration; e0_2, Guava's checkPositionIndex.
package com.google.android.gms.internal.mlkit_vision_face_bundled

import engine.AppEngine
import io.flutter.plugins.GeneratedPluginRegistrant

object Y4_2 {
    @JvmStatic
    fun a(engine: AppEngine) = GeneratedPluginRegistrant.registerWith(engine)
}

object e0_2 {
    @JvmStatic
    fun a(index: Int, size: Int): Int {
        if (index < 0 || index > size) throw IndexOutOfBoundsException("index $index, size $size")
        return index
    }
}
