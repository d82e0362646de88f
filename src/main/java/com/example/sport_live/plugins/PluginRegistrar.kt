/*
 * Connects native features to a FlutterEngine. registerAllPlugins first registers the generated
 * plugins, then creates channels for picture-in-picture, casting, device info and push. Each of
 * these is set up in its own try, so one failure does not stop the others. The created managers
 * are kept in fields, which lets the activity later forward back presses and picture-in-picture
 * changes through onBackPressed and notifyPipModeChanged. Both of those do nothing before
 * registration or after onDestroy, which drops the PIP reference and disposes the cast manager.
 */
package com.example.sport_live.plugins

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.example.sport_live.EventBus
import com.example.sport_live.managers.CastManager
import com.example.sport_live.managers.DeviceInfoManager
import com.example.sport_live.managers.PipManager
import com.example.sport_live.push.PushHelper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

/**
 * 插件集中注册工厂
 * 集中管理 Flutter 插件注册和生命周期
 */
object PluginRegistrar {

    private const val TAG = "PluginRegistrar"
    private const val PUSH_CHANNEL = "com.qiuyun.sport.app/push"

    // 持有插件引用, 用于生命周期管理和回调转发
    private var pipManager: PipManager? = null
    private var castManager: CastManager? = null
    private var deviceInfoManager: DeviceInfoManager? = null

    /**
     * 注册所有插件
     */
    fun registerAllPlugins(flutterEngine: FlutterEngine, context: Context, activity: Activity?) {
        Log.i(TAG, "开始注册所有插件...")
        // An exception from the generated registration also skips every custom registration,
        // because both run inside this one try.
        try {
            // 注册 Flutter 官方插件
            GeneratedPluginRegistrant.registerWith(flutterEngine)
            Log.d(TAG, "✅ 官方插件注册完成")

            // 注册自定义插件和管理器
            registerCustomPlugins(flutterEngine, context, activity)

            Log.i(TAG, "🎉 所有插件注册完成")
        } catch (e: Exception) {
            Log.e(TAG, "插件注册过程中发生错误: ${e.message}", e)
        }
    }

    /**
     * 注册自定义插件
     * 包括 PIP, 投屏, 设备信息和推送通道
     */
    private fun registerCustomPlugins(flutterEngine: FlutterEngine, context: Context, activity: Activity?) {
        // Every channel below uses this engine's messenger, so the channels belong to this engine
        // only.
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // 广告归因 plugin 全平台下线, 跳过注册 ByteDance / Baidu / GSM / GDT Action
        Log.i(TAG, "🚫 广告归因 plugin 全平台下线, 跳过注册 ByteDance/百度/GSM/GDT Action")

        // 画中画管理器 (系统级画中画)
        try {
            pipManager = PipManager(context, activity)
            val pipChannel = MethodChannel(messenger, PipManager.CHANNEL_NAME)
            // The handler looks up pipManager each time a call arrives, so once onDestroy clears
            // it, calls get "PIP_UNAVAILABLE" instead of reaching a released manager.
            pipChannel.setMethodCallHandler { call, result ->
                pipManager?.handleMethodCall(call, result)
                    ?: result.error("PIP_UNAVAILABLE", "PipManager 未初始化", null)
            }
            // 注入 Flutter 回调通道
            pipManager?.setFlutterChannel(pipChannel)
            // 悬浮窗的恢复/关闭按钮经事件总线通知 Flutter 端
            EventBus.listener = { key, value ->
                if (key == "finishPip") pipManager?.notifyPipModeChanged(false, value == "true")
            }

            Log.d(TAG, "✅ PIP 系统级画中画注册成功")
        } catch (e: Exception) {
            Log.e(TAG, "❌ PIP 注册失败: ${e.message}", e)
        }

        // DLNA 投屏多播锁管理器
        try {
            castManager = CastManager(context)
            val castChannel = MethodChannel(messenger, CastManager.CHANNEL_NAME)
            // This uses the same lookup on each call as PIP, so after onDestroy, cast calls are
            // answered with "CAST_UNAVAILABLE".
            castChannel.setMethodCallHandler { call, result ->
                castManager?.handleMethodCall(call, result)
                    ?: result.error("CAST_UNAVAILABLE", "CastManager 未初始化", null)
            }
            Log.d(TAG, "✅ DLNA 投屏多播锁注册成功")
        } catch (e: Exception) {
            Log.e(TAG, "❌ DLNA 投屏多播锁注册失败: ${e.message}", e)
        }

        // 设备信息管理器
        // 注册 MethodChannel "com.example.sport_live/device_info" 实现统一设备 API
        try {
            deviceInfoManager = DeviceInfoManager(context)
            val deviceInfoChannel = MethodChannel(messenger, DeviceInfoManager.CHANNEL_NAME)
            deviceInfoChannel.setMethodCallHandler { call, result ->
                deviceInfoManager?.handleMethodCall(call, result)
            }
            // 注入 Flutter 回调通道
            deviceInfoManager?.setFlutterChannel(deviceInfoChannel)
            Log.d(TAG, "✅ 设备信息功能注册成功")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 设备信息功能注册失败: ${e.message}", e)
        }

        // 推送通道 MethodChannel
        try {
            val pushChannel = MethodChannel(messenger, PUSH_CHANNEL)
            // Each branch must answer result exactly once, and getPushToken does so later, from
            // the PushHelper callback.
            pushChannel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "getPushToken" -> {
                        // A token is returned only when token and vendor are both non-null, as a
                        // map with the keys "token" and "vendor"; otherwise the reply is
                        // "NO_TOKEN".
                        PushHelper.getTokenAsync { token, vendor ->
                            if (token != null && vendor != null) {
                                result.success(mapOf("token" to token, "vendor" to vendor))
                            } else {
                                result.error("NO_TOKEN", "Push token not available", null)
                            }
                        }
                    }
                    "initPush" -> {
                        // Initialization runs on a new thread while true is returned at once, so
                        // true does not mean push setup has finished.
                        Thread { PushHelper.init(context) }.start()
                        result.success(true)
                    }
                    "getInitialNotification" -> {
                        // 返回 null (无推送打开事件)
                        result.success(null)
                    }
                    "getNotificationAuthorizationStatus" -> {
                        // 返回 "authorized" 或 "denied", 读取失败时返回 "notDetermined"
                    try {
                        // Reports the app-level notification switch, and any exception while
                        // reading it maps to "notDetermined".
                        val notifyManager = NotificationManagerCompat.from(context)
                        val isEnabled = notifyManager.areNotificationsEnabled()
                        result.success(if (isEnabled) "authorized" else "denied")
                    } catch (e: Exception) {
                        Log.w(TAG, "读取通知授权状态失败: ${e.message}")
                        result.success("notDetermined")
                    }
                }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            Log.d(TAG, "✅ 推送通道注册成功")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 推送通道注册失败: ${e.message}", e)
        }
    }

    // =========================================================================
    // 生命周期回调转发
    // =========================================================================

    /**
     * 处理返回键按下事件
     */
    fun onBackPressed() {
        pipManager?.notifyBackPressed()
    }

    /**
     * 通知 Flutter 端画中画模式变化
     */
    fun notifyPipModeChanged(isInPipMode: Boolean) {
        // Always sends isRestore as false; restores from the floating window arrive through the
        // EventBus listener instead.
        pipManager?.notifyPipModeChanged(isInPipMode)
    }

    /**
     * 插件资源清理
     */
    fun onDestroy() {
        // Only the PIP and cast references are cleared here, while deviceInfoManager is left in
        // place.
        try {
            // PipManager 无需特殊清理,仅释放引用
            pipManager = null
            // 释放 CastManager 资源
            castManager?.dispose()
            // Dispose runs before the reference is dropped, and once it is null, later cast calls
            // get "CAST_UNAVAILABLE".
            castManager = null
            Log.d(TAG, "插件资源清理完成")
        } catch (e: Exception) {
            Log.e(TAG, "清理插件资源时发生错误: ${e.message}", e)
        }
    }
}
