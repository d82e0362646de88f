/*
 * Robolectric base for the app tests. Before each test it builds MainActivity through create,
 * start and resume, then keeps the controller and the engine's messenger for subclasses.
 */
package com.example.sport_live

import io.flutter.plugin.common.BinaryMessenger
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * Starts App and MainActivity as Android does; a test then plays the Dart side through the
 * messenger of MainActivity's engine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class LaunchedAppTest {

    /**
     * This is a getter, so each read returns the current test's application.
     */
    protected val application get() = RuntimeEnvironment.getApplication()
    protected lateinit var controller: ActivityController<MainActivity>
    protected lateinit var messenger: BinaryMessenger

    @Before
    fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The !! fails setup if onCreate made no engine. The messenger is kept here, so a test
        // that destroys the activity, which drops its engine, can still call through it.
        messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
    }
}
