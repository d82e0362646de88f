// Stand-in for Flutter's LifecycleChannel, which no registry here serves: it keeps the last state
// told to the engine, under the name of Dart's AppLifecycleState.
package io.flutter.embedding.engine.systemchannels

class LifecycleChannel {

    var state: String? = null
        private set

    fun appIsResumed() { state = "resumed" }

    fun appIsInactive() { state = "inactive" }

    fun appIsPaused() { state = "paused" }

    fun appIsDetached() { state = "detached" }
}
