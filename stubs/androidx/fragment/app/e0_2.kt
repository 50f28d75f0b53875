// Stand-in for androidx.fragment's SpecialEffectsController.Operation and its Effect.
package androidx.fragment.app

class e0_2 {
    val effects = mutableListOf<f_2>()
    val completionListeners = mutableListOf<Runnable>()
    var isComplete = false

    fun c(effect: f_2) {
        if (effects.remove(effect) && effects.isEmpty()) {
            isComplete = true
            completionListeners.forEach { it.run() }
        }
    }
}

class f_2(@JvmField val c: AnimationInfo) {
    class AnimationInfo(@JvmField val a: Any?)
}
