/*
 * Plays Dart's side of the PiP channel and checks each method's reply and its effect. It reads the
 * chosen aspect ratio from the last PipManager log line, the screens from Robolectric's started
 * intents, and events from the messenger's sentToDart list. It also covers the PIP_UNAVAILABLE
 * error after destroy and the lifecycle states passed to the engine.
 */
package com.example.sport_live

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.provider.Settings
import com.example.sport_live.managers.PipManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings

class PipChannelTest : LaunchedAppTest() {

    private fun call(method: String, arguments: Any? = null) = messenger.callFromDart(PipManager.CHANNEL_NAME, method, arguments)

    /**
     * The log is cleared first so that last() reads this call's line; everything after "aspect="
     * is returned.
     */
    private fun aspectFor(size: Map<String, Int>): String {
        ShadowLog.clear()
        assertEquals(true, call("enterPipMode", size).value)
        return ShadowLog.getLogsForTag("PipManager").last().msg.substringAfter("aspect=")
    }

    @Test
    fun enterPipModeKeepsRatiosInRangeAndReplacesTheRest() {
        // 1200/1000 reduces by 200 to 6/5 (1.2), which lies between 9/16 and 16/9, so it is kept.
        assertEquals("6/5", aspectFor(mapOf("width" to 1200, "height" to 1000)))
        // The first successful call leaves the activity in picture-in-picture mode.
        assertTrue(controller.get().isInPictureInPictureMode)
        // 400/1000 is 0.4, below 9/16 (0.5625), so it is replaced by 9/16.
        assertEquals("9/16", aspectFor(mapOf("width" to 400, "height" to 1000)))
        // 2400/1000 is 2.4, above 16/9 (about 1.78), so it is replaced by 16/9.
        assertEquals("16/9", aspectFor(mapOf("width" to 2400, "height" to 1000)))
        // With no width or height, the ratio falls back to 16/9.
        assertEquals("16/9", aspectFor(emptyMap()))
        // 10/1080 is far below 9/16, so the lower bound is used again.
        assertEquals("9/16", aspectFor(mapOf("width" to 10, "height" to 1080)))
    }

    @Test
    fun exitAndSettingsStartTheirScreens() {
        assertEquals(true, call("exitPipMode").value)
        // nextStartedActivity takes and removes the oldest unread start, so each check consumes
        // one in order.
        val relaunch = shadowOf(application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertEquals(true, call("requestOverlayPermission").value)
        val overlay = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        // The package URI points the settings screen at this app.
        assertEquals("package:com.example.sport_live", overlay.dataString)

        assertEquals(true, call("openPipSettings").value)
        val pip = shadowOf(application).nextStartedActivity
        assertEquals("android.settings.PICTURE_IN_PICTURE_SETTINGS", pip.action)
        assertEquals("package:com.example.sport_live", pip.dataString)
    }

    @Test
    fun openPipSettingsFallsBackToTheAppDetails() {
        // With checkActivities(true), a start throws when no activity resolves the intent. Only
        // the app-details intent gets a resolver here, so the PiP settings start fails and the
        // fallback is what gets recorded.
        shadowOf(application).checkActivities(true)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(android.net.Uri.parse("package:com.example.sport_live"))
        shadowOf(application.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "settings"; name = "settings.Details" }
        })

        assertEquals(true, call("openPipSettings").value)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(application).nextStartedActivity.action)
    }

    @Test
    fun overlayPermissionVideoInfoAndUnknownMethods() {
        ShadowSettings.setCanDrawOverlays(true)
        // The reply follows the shadow's canDrawOverlays value in both directions.
        assertEquals(true, call("checkOverlayPermission").value)
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, call("checkOverlayPermission").value)

        // Only a URL is passed, with no width or height, and the call still succeeds.
        assertEquals(true, call("setFloatingVideoInfo", mapOf("videoUrl" to "https://example.com/a.m3u8")).value)
        assertTrue(call("noSuchMethod").notImplemented)
    }

    @Test
    fun pipChangeAndBackKeyReachDart() {
        // The callback is called directly, as the system would call it, and must produce an
        // onPipModeChanged with isRestore false.
        controller.get().onPictureInPictureModeChanged(true, Configuration())
        val change = messenger.sentToDart.last()
        assertEquals("onPipModeChanged" to mapOf("isInPipMode" to true, "isRestore" to false), change.method to change.arguments)

        // Back is forwarded to Dart, and the activity still finishes.
        controller.get().onBackPressed()
        assertEquals("onBackPressed", messenger.sentToDart.last().method)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun afterDestroyPipCallsAreUnavailable() {
        // The handler stays in the messenger's map after destroy, so the call still reaches it and
        // is answered with an error rather than notImplemented.
        controller.pause().stop().destroy()
        assertEquals("PIP_UNAVAILABLE", call("checkOverlayPermission").errorCode)
    }

    @Test
    fun lifecycleReachesTheEngine() {
        // states is the stub's live list, so later reads see each new entry.
        val states = controller.get().flutterEngine!!.lifecycleChannel.states
        assertEquals("resumed", states.last())
        controller.pause()
        // pause reports inactive, and stop then reports paused.
        assertEquals(listOf("resumed", "inactive"), states.takeLast(2))
        controller.stop()
        assertEquals(listOf("inactive", "paused"), states.takeLast(2))
    }
}
