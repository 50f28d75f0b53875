// Stand-in for the Flutter embedding's FlutterFragmentActivity and FlutterFragment: an Activity hosting an in-process engine.
package embedding

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister
import engine.AppEngine

open class HostFragmentActivity : Activity() {
    var flutterEngine: AppEngine? = null
    var flutterFragment: HostFragment? = null
    val supportFragmentManager = FragmentStore()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The engine is built here, and no Dart runs, whereas FlutterFragmentActivity leaves
        // engine creation to its FlutterFragment.
        val engine = AppEngine(this)
        flutterEngine = engine
        flutterFragment = HostFragment(engine).also { supportFragmentManager.tagged["flutter_fragment"] = it }
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(engine: AppEngine) {
        if (flutterFragment?.delegate?.engineFromHost != true) GeneratedPluginRegister.registerGeneratedPlugins(engine)
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        super.onDestroy()
    }
}

class HostFragment(val engine: AppEngine) {
    val delegate = HostDelegate()
}

class HostDelegate {
    var engineFromHost = false
}

class FragmentStore {
    val tagged = HashMap<String, Any>()

    fun findFragmentByTag(tag: String): Any? = tagged[tag]
}
