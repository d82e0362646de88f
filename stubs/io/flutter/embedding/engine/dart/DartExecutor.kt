// Stand-in for Flutter's DartExecutor, which no registry here serves: it holds the messenger, and
// an entrypoint only marks Dart as running, since no Dart code is here.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {

    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)

    val binaryMessenger = BinaryMessenger()

    var isExecutingDart = false
        private set

    fun executeDartEntrypoint(@Suppress("UNUSED_PARAMETER") dartEntrypoint: DartEntrypoint) {
        isExecutingDart = true
    }
}
