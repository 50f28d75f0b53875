// Stand-in for the Flutter embedding's FlutterPlugin interface and its binding.
package io.flutter.embedding.engine.plugins

import android.content.Context
import bridge.BinaryBridge

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryBridge)
}
