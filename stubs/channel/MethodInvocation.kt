// Stand-in for the Flutter embedding's MethodCall and MethodCallHandler.
package channel

import plugin.MethodResult

class MethodInvocation(val method: String?, val arguments: Any?) {
    /**
     * A JSONObject argument throws here, unlike Flutter's MethodCall, which reads the key from it
     * with opt.
     */
    fun argument(key: String): Any? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key]
        else -> throw ClassCastException()
    }
}

interface CallHandler {
    fun onMethodCall(call: MethodInvocation, result: MethodResult)
}
