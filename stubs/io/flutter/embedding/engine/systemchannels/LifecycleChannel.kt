// Stand-in for Flutter's LifecycleChannel, which no registry here serves: it keeps, in order, the
// states told to the engine, under the names of Dart's AppLifecycleState.
package io.flutter.embedding.engine.systemchannels

class LifecycleChannel {

    /**
     * These are only kept here, whereas Flutter's sends each state to Dart.
     */
    val states = mutableListOf<String>()

    fun appIsResumed() { states.add("resumed") }

    fun appIsInactive() { states.add("inactive") }

    fun appIsPaused() { states.add("paused") }

    fun appIsDetached() { states.add("detached") }
}
