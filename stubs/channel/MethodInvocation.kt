// Stand-in for the Flutter embedding's MethodCall and MethodCallHandler.
package channel

class MethodInvocation(val method: String?, val arguments: Any?) {
    fun argument(key: String): Any? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key]
        else -> throw ClassCastException()
    }
}

interface CallHandler {
    fun onMethodCall(call: MethodInvocation, result: CallResult)
}
