/*
 * Tests the cast, device-info and push channels and NativeLogger from Dart's side. The multicast
 * lock is counted through the shadow WifiManager, and device IDs come from the ANDROID_ID secure
 * setting. Log calls arrive as onNativeLog and onNativeData messages on the device-info channel.
 * Push answers come back over the push channel once the push service's own thread has replied and
 * the main looper has run.
 */
package com.example.sport_live

import android.app.NotificationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import com.example.sport_live.logger.NativeLogger
import com.example.sport_live.managers.CastManager
import com.example.sport_live.managers.DeviceInfoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServicesChannelTest : LaunchedAppTest() {

    /**
     * Only the reply's value is returned, so an error or notImplemented reads as null.
     */
    private fun device(method: String) = messenger.callFromDart(DeviceInfoManager.CHANNEL_NAME, method).value

    private fun push(method: String) = messenger.callFromDart("com.qiuyun.sport.app/push", method)

    @Test
    fun castLockIsHeldUntilReleasedOrDestroyed() {
        val wifi = shadowOf(application.getSystemService(WifiManager::class.java))
        val cast = { method: String -> messenger.callFromDart(CastManager.CHANNEL_NAME, method).value }

        assertEquals(true, cast("acquireMulticastLock"))
        assertEquals(true, cast("isMulticastLockHeld"))
        assertEquals(1, wifi.activeLockCount)
        assertEquals(true, cast("releaseMulticastLock"))
        assertEquals(false, cast("isMulticastLockHeld"))
        assertEquals(0, wifi.activeLockCount)

        cast("acquireMulticastLock")
        // Destroying the activity must release a lock that is still held.
        controller.pause().stop().destroy()
        assertEquals(0, wifi.activeLockCount)
    }

    @Test
    fun deviceInfoCarriesTheAndroidId() {
        // With ANDROID_ID set to "abc", that one value is expected as both androidId and imei.
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "abc")

        val all = device("getAllDeviceInfo") as Map<*, *>
        val info = all["deviceInfo"] as Map<*, *>
        assertEquals(listOf("abc", "abc", Build.MODEL, Build.VERSION.SDK_INT), listOf("androidId", "imei", "model", "sdkVersion").map { info[it] })
        assertEquals(mapOf("success" to true, "androidId" to "abc", "error" to null), device("getAndroidId"))
        assertEquals(mapOf("success" to true, "imei" to "abc", "error" to null), device("getIMEI"))
        // Only success is checked for getOAID, and it is false here.
        assertEquals(false, (device("getOAID") as Map<*, *>)["success"])
        assertEquals("900150983cd24fb0d6963f7d28e17f72", device("getIMEIMd5"))
    }

    @Test
    fun withoutAndroidIdTheFailureReplies() {
        // Storing null leaves no ANDROID_ID, so each ID method reports failure.
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, null)

        assertEquals(false, (device("getAndroidId") as Map<*, *>)["success"])
        assertEquals(false, (device("getIMEI") as Map<*, *>)["success"])
        // With no ID, the reply is an empty string, not null.
        assertEquals("", device("getIMEIMd5"))
    }

    @Test
    fun nativeLogReachesDartExceptFilteredMessages() {
        // Clears what launch already sent, so index 0 is this test's first message.
        messenger.sentToDart.clear()
        NativeLogger.w("警告", mapOf("k" to 1))
        NativeLogger.i("信息")
        // This e call and the d call below are dropped, while the w call with the same "fail to
        // open node" text gets through, so three onNativeLog messages arrive, not five.
        NativeLogger.e("fail to open node /dev/x")
        NativeLogger.w("fail to open node /dev/y")
        NativeLogger.d("Permission denied for vendor_display_prop")
        NativeLogger.sendData("score", 3)

        val sent = messenger.sentToDart.map { it.arguments as Map<*, *> }
        assertTrue(messenger.sentToDart.all { it.channel == DeviceInfoManager.CHANNEL_NAME })
        assertEquals(listOf("onNativeLog", "onNativeLog", "onNativeLog", "onNativeData"), messenger.sentToDart.map { it.method })
        // w is sent as level WARNING. With no tag given, the tag is NativeLogger, and the data map
        // arrives as passed.
        assertEquals(listOf("WARNING", "警告", "NativeLogger", mapOf("k" to 1)), listOf("level", "message", "tag", "data").map { sent[0][it] })
        // With no data argument, the data key is left out rather than sent as null.
        assertFalse(sent[1].containsKey("data"))
        assertTrue(sent[1]["timestamp"] is Long)
        assertEquals("fail to open node /dev/y", sent[2]["message"])
        assertEquals(listOf("score", 3), listOf(sent[3]["eventType"], sent[3]["data"]))
    }

    @Test
    fun pushTokenIsAnsweredWhenItArrives() {
        // Asked before initPush, the token request stays unanswered.
        val early = push("getPushToken")
        assertFalse(early.answered)
        assertEquals(true, push("initPush").value)
        // The answer arrives from another thread by way of the main looper. Each round sleeps 10
        // ms and then runs the looper, for up to 500 rounds (about 5 s), stopping once the reply
        // lands.
        repeat(500) {
            if (!early.answered) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        val answer = early.value as Map<*, *>
        assertEquals(Build.MANUFACTURER, answer["vendor"])

        // Even with a token known, the answer comes through the main looper, so the looper is run
        // before the reply is read.
        val later = push("getPushToken")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(answer, later.value)
    }

    @Test
    fun notificationStatusAndInitialNotification() {
        // The reply comes at once, and it is null.
        assertTrue(push("getInitialNotification").let { it.answered && it.value == null })
        assertEquals("authorized", push("getNotificationAuthorizationStatus").value)
        // Turning notifications off in the shadow NotificationManager changes the status to
        // denied.
        shadowOf(application.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals("denied", push("getNotificationAuthorizationStatus").value)
    }
}
