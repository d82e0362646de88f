// Stand-in for Flutter's FlutterActivity, which no registry here serves: it makes its engine in
// onCreate, hands it to configureFlutterEngine and lets go of it in onDestroy.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    var flutterEngine: FlutterEngine? = null
        private set

    /**
     * Unlike Flutter's, it shows no FlutterView and tells the lifecycle channel no states.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun detachFromFlutterEngine() {
        flutterEngine = null
    }

    override fun onDestroy() {
        detachFromFlutterEngine()
        super.onDestroy()
    }
}
