/*
 * Application subclass for the Flutter app whose startup only runs the parent onCreate and writes
 * log lines, initializing no other SDK.
 */
package com.example.sport_live

import android.util.Log
import io.flutter.app.FlutterApplication

class App : FlutterApplication() {



    companion object {
        private const val TAG = "App"
    }

    override fun onCreate() {



        super.onCreate()
        Log.i(TAG, "应用程序启动 - Application onCreate")

        // 广告归因 SDK 已全平台下线, 跳过 Application 级 SDK 初始化
        Log.i(TAG, "🚫 广告归因 SDK 全平台下线, 跳过 Application 级 SDK 初始化")
        Log.i(TAG, "🎉 应用程序Application初始化完成")
    }
}
