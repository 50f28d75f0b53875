// Stand-in for the face detector's component registry (MlKitContext).
package app.components

import app.detect.DetectorProvider

class ComponentRegistry private constructor() {
    private val components = mapOf<Class<*>, Any>(DetectorProvider::class.java to DetectorProvider())

    fun get(type: Class<*>): Any? = components[type]

    companion object {
        /**
         * Made on first use; MlKitContext.getInstance throws until initialized.
         */
        private val shared by lazy { ComponentRegistry() }

        @JvmStatic
        fun instance() = shared
    }
}
