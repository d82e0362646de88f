/*
 * Tests the floating video window that the app adds when MainActivity stops with overlay
 * permission and a video URL. Each test sends setFloatingVideoInfo over the PiP channel as Dart
 * would, then pauses and stops the activity. It then finds the ListenFrame views held by the
 * shadow window manager and drives their children: child 0 is the embedded FlutterView, child 1
 * restores the app and child 2 closes the window. The outcome is read from the window list,
 * started intents and the last onPipModeChanged sent to Dart.
 */
package com.example.sport_live

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import com.example.sport_live.managers.PipManager
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class FloatingWindowTest : LaunchedAppTest() {

    /**
     * JUnit runs the superclass's launch before this method, so the URL is cleared after
     * MainActivity is set up and before any video info is sent.
     */
    @Before
    fun clearVideoUrl() {
        // The window's engine and its URL live in FlutterViewManager's companion, across tests.
        FlutterViewManager.videoUrl = ""
    }

    /**
     * Only ListenFrame views count as floating windows; any other view added to the window manager
     * is ignored.
     */
    private fun windows(): List<ListenFrame> =
        Shadow.extract<ShadowWindowManagerImpl>(application.getSystemService(WindowManager::class.java)).views.filterIsInstance<ListenFrame>()

    private fun setVideoAndStop(url: String?) {
        // The stop after pause is the trigger the tests rely on for the window to appear.
        messenger.callFromDart(PipManager.CHANNEL_NAME, "setFloatingVideoInfo", mapOf("videoUrl" to url, "width" to 1920, "height" to 1080))
        controller.pause().stop()
    }

    private fun touch(window: ListenFrame, action: Int, x: Float, y: Float) {
        // Down time and event time are both now; the final 0 is the meta state.
        val time = SystemClock.uptimeMillis()
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    /**
     * last throws if no onPipModeChanged was ever sent, which fails the test.
     */
    private fun lastPipChange() = messenger.sentToDart.last { it.method == "onPipModeChanged" }.arguments

    @Test
    fun stoppingShowsTheVideoWindowThatDragsAndCloses() {
        ShadowSettings.setCanDrawOverlays(true)
        setVideoAndStop("https://example.com/live.m3u8")

        // single fails unless exactly one window was added.
        val window = windows().single()
        // Stopped again before resuming: the window already showing stays the only one.
        controller.restart().stop()
        assertEquals(window, windows().single())
        // Child 0's engine answers getVideoUrl with the URL sent before the stop.
        val engine = (window.getChildAt(0) as FlutterView).attachedFlutterEngine!!
        val reply = engine.dartExecutor.binaryMessenger.callFromDart("pip_video_channel", "getVideoUrl")
        assertEquals("https://example.com/live.m3u8", reply.value)

        // END|BOTTOM gravity: moving left and up by 50 and 20 raises x and y by as much.
        val start = window.layoutParams as WindowManager.LayoutParams
        val (startX, startY) = start.x to start.y
        // Down at (500, 500) and a move to (450, 480) give an offset of (-50, -20) from the
        // touch-down point.
        touch(window, MotionEvent.ACTION_DOWN, 500f, 500f)
        touch(window, MotionEvent.ACTION_MOVE, 450f, 480f)
        val moved = window.layoutParams as WindowManager.LayoutParams
        assertEquals(startX + 50, moved.x)
        assertEquals(startY + 20, moved.y)

        // Child 2 closes the window, and Dart hears isRestore false.
        window.getChildAt(2).performClick()
        assertTrue(windows().isEmpty())
        assertEquals(mapOf("isInPipMode" to false, "isRestore" to false), lastPipChange())
    }

    @Test
    fun restoreBringsTheAppForwardFromTheBackground() {
        ShadowSettings.setCanDrawOverlays(true)
        setVideoAndStop("https://example.com/live.m3u8")
        // A cached importance for this package makes the app look backgrounded, so restore must
        // start MainActivity itself.
        val background = ActivityManager.RunningAppProcessInfo().apply {
            processName = application.packageName
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
        shadowOf(application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(background))

        // Child 1 is the restore button.
        windows().single().getChildAt(1).performClick()

        assertTrue(windows().isEmpty())
        val started = shadowOf(application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The flag bit is masked out of the flags, so other flags may also be set.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        assertEquals(mapOf("isInPipMode" to false, "isRestore" to true), lastPipChange())
    }

    @Test
    fun noWindowWithoutPermissionOrUrl() {
        // Without overlay permission the stop adds no window, even with a URL.
        ShadowSettings.setCanDrawOverlays(false)
        setVideoAndStop("https://example.com/live.m3u8")
        assertTrue(windows().isEmpty())

        ShadowSettings.setCanDrawOverlays(true)
        // start and resume bring the stopped activity back, so the next stop is a fresh trigger;
        // this time there is a null URL and still no window.
        controller.start().resume()
        setVideoAndStop(null)
        assertTrue(windows().isEmpty())
    }
}
