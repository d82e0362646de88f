// Stand-in for the GeneratedPluginRegistrant that Flutter's tool writes from the Dart project,
// which is not here: it registers no plugins.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    fun registerWith(@Suppress("UNUSED_PARAMETER") flutterEngine: FlutterEngine) {}
}
