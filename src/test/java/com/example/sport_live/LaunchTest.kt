/*
 * Launches the app, checks that the application is App, and sends an unknown method on each of
 * four channel names, expecting a notImplemented reply.
 */
package com.example.sport_live

import com.example.sport_live.managers.CastManager
import com.example.sport_live.managers.DeviceInfoManager
import com.example.sport_live.managers.PipManager
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : LaunchedAppTest() {

    @Test
    fun startRegistersTheFourChannels() {
        assertTrue(application is App)
        val channels = listOf(PipManager.CHANNEL_NAME, CastManager.CHANNEL_NAME, DeviceInfoManager.CHANNEL_NAME, "com.qiuyun.sport.app/push")
        for (channel in channels) {
            // The channel name is the assertion message, so a failure names the channel.
            assertTrue(channel, messenger.callFromDart(channel, "noSuchMethod").notImplemented)
        }
    }
}
