// Stand-in for Flutter's FlutterView, which no registry here serves: a plain view that keeps the
// engine it is attached to, until it is detached, and renders nothing.
package io.flutter.embedding.android

import android.content.Context
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

class FlutterView(context: Context) : FrameLayout(context) {

    var attachedFlutterEngine: FlutterEngine? = null
        private set

    /**
     * Flutter's also connects input and accessibility here; this only stores the engine.
     */
    fun attachToFlutterEngine(flutterEngine: FlutterEngine) {
        attachedFlutterEngine = flutterEngine
    }

    fun detachFromFlutterEngine() {
        attachedFlutterEngine = null
    }
}
