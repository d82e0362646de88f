// Stand-in for Flutter's FlutterEngine, which no registry here serves: it runs no Dart and holds
// the executor with its messenger and the lifecycle channel.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.systemchannels.LifecycleChannel

/**
 * Unlike Flutter's, it starts no native engine.
 */
class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
    val lifecycleChannel = LifecycleChannel()
}
