package com.example.sport_live

import org.robolectric.RuntimeEnvironment
import com.example.sport_live.managers.CastManager
import com.example.sport_live.managers.DeviceInfoManager
import com.example.sport_live.managers.PipManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun startRegistersTheFourChannels() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(RuntimeEnvironment.getApplication() is App)

        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        val channels = listOf(PipManager.CHANNEL_NAME, CastManager.CHANNEL_NAME, DeviceInfoManager.CHANNEL_NAME, "com.qiuyun.sport.app/push")
        for (channel in channels) {
            val reply = messenger.callFromDart(channel, "noSuchMethod")
            assertTrue(channel, reply.notImplemented)
        }
    }
}
