/*
 * Serves the Flutter "pip_channel" method calls on Android. handleMethodCall routes each method
 * name to a private handler, and that handler answers the MethodChannel.Result once, mostly with a
 * Boolean rather than an error. Entering picture-in-picture first clamps the requested size to an
 * allowed aspect ratio and then asks the activity. Exiting, the permission request and the
 * settings request launch intents. The given video URL and size are kept in fields, and
 * setFloatingVideoInfo also publishes the URL to FlutterViewManager. Outgoing notifications use
 * the channel passed to setFlutterChannel and are dropped until it is set.
 */
package com.example.sport_live.managers

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.util.Rational
import com.example.sport_live.FlutterViewManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 画中画功能管理器 (Android 后端实现)
 * 对应 Flutter 端调用: pip_channel 的所有方法
 */
class PipManager(
    private val context: Context,
    private val activity: Activity?
) {
    companion object {
        private const val TAG = "PipManager"
        const val CHANNEL_NAME = "pip_channel"
        /**
         * 16:9 is the fallback ratio in clampAspectRatio, and in handleEnterPipMode these two
         * values are also the minimum width (16) and height (9), so a missing or zero size still
         * gives 16:9.
         */
        private const val DEFAULT_ASPECT_NUMERATOR = 16
        private const val DEFAULT_ASPECT_DENOMINATOR = 9
    }

    /**
     * Stays null until setFlutterChannel runs, and while null, notifyPipModeChanged and
     * notifyBackPressed send nothing.
     */
    private var channel: MethodChannel? = null
    /**
     * Written by both handleEnterPipMode and handleSetFloatingVideoInfo: the first stores sizes
     * already raised to the minimums, the second stores them as given, so 0 can appear here.
     */
    private var cachedVideoUrl: String? = null
    private var cachedWidth: Int = 0
    private var cachedHeight: Int = 0

    /**
     * 设置 Flutter MethodChannel, 用于回调通知
     */
    fun setFlutterChannel(channel: MethodChannel) {
        this.channel = channel
        Log.d(TAG, "PipManager Flutter 通道已设置")
    }

    /**
     * 处理 Flutter 端 PIP 方法调用
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "收到 PIP 方法调用: ${call.method}, args=${call.arguments}")
        // Exceptions not handled inside a handler reach Flutter as a "PIP_ERROR" error, while
        // expected failures are answered by the handlers as success(false).
        try {
            when (call.method) {
                "enterPipMode" -> handleEnterPipMode(call, result)
                "exitPipMode" -> handleExitPipMode(result)
                "checkOverlayPermission" -> handleCheckOverlayPermission(call, result)
                "requestOverlayPermission" -> handleRequestOverlayPermission(result)
                "openPipSettings" -> handleOpenPipSettings(result)
                "setFloatingVideoInfo" -> handleSetFloatingVideoInfo(call, result)
                else -> {
                    Log.w(TAG, "未实现的 PIP 方法: ${call.method}")
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理 PIP 方法调用异常: ${e.message}", e)
            result.error("PIP_ERROR", e.message, null)
        }
    }

    /**
     * 进入 PIP 模式
     */
    private fun handleEnterPipMode(call: MethodCall, result: MethodChannel.Result) {
        // Without an activity there is nothing to put into picture-in-picture, so Flutter gets
        // false instead of an error.
        if (activity == null) {
            Log.w(TAG, "Activity 为空,无法进入 PIP")
            result.success(false); return
        }

        // PictureInPictureParams and enterPictureInPictureMode(params) exist only from API 26, so
        // older devices answer false before touching them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.w(TAG, "当前 Android 版本 ${Build.VERSION.SDK_INT} 不支持 PIP (需 API 26+)")
            result.success(false); return
        }

        try {
            // Missing values become 0 and are then raised to the minimums: width 0 and height 0
            // give 16 x 9, while 1920 x 1080 stays as it is.
            val width = (call.argument<Int>("width") ?: 0).coerceAtLeast(DEFAULT_ASPECT_NUMERATOR)
            val height = (call.argument<Int>("height") ?: 0).coerceAtLeast(DEFAULT_ASPECT_DENOMINATOR)
            val aspectRatio = clampAspectRatio(width, height)

            // 缓存视频信息
            cachedVideoUrl = call.argument<String>("videoUrl")
            cachedWidth = width
            cachedHeight = height

            val params = PictureInPictureParams.Builder()
                .setAspectRatio(aspectRatio)
                .build()

            // The Boolean says whether the system accepted the request and is passed straight back
            // to Flutter.
            val enteredPip = activity.enterPictureInPictureMode(params)
            Log.d(TAG, "enterPictureInPictureMode 调用结果: $enteredPip, aspect=$aspectRatio")
            result.success(enteredPip)
        } catch (e: IllegalStateException) {
            Log.w(TAG, "进入 PIP 失败 (IllegalState): ${e.message}")
            result.success(false)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "进入 PIP 失败 (IllegalArgument): ${e.message}")
            result.success(false)
        }
    }

    /**
     * 安全限制画中画宽高比范围 (1:2.39 ~ 2.39:1)
     */
    private fun clampAspectRatio(width: Int, height: Int): Rational {
        // 0.4184 is about 1/2.39, the lower end of the range: 1920x1080 gives 1.78 and is kept as
        // 1920/1080, 400x1080 gives 0.37 and becomes 9/16, 3000x1000 gives 3.0 and becomes 16/9;
        // out-of-range values fall back to these fixed ratios, not to the nearest bound.
        val ratio = width.toDouble() / height.toDouble()
        return when {
            ratio < 0.4184 -> Rational(DEFAULT_ASPECT_DENOMINATOR, DEFAULT_ASPECT_NUMERATOR)
            ratio > 2.39 -> Rational(DEFAULT_ASPECT_NUMERATOR, DEFAULT_ASPECT_DENOMINATOR)
            else -> Rational(width, height)
        }
    }

    /**
     * 退出 PIP 模式 (重新拉起 Activity)
     */
    private fun handleExitPipMode(result: MethodChannel.Result) {
        // Exit is done by relaunching the activity's own class, which brings the app back to full
        // screen.
        if (activity == null) { result.success(false); return }
        try {
            // NEW_TASK is set because the intent is started from context, which need not be an
            // activity.
            val intent = Intent(context, activity.javaClass).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            context.startActivity(intent)
            Log.d(TAG, "exitPipMode: 已重新拉起 MainActivity")
            result.success(true)
        } catch (e: Exception) {
            Log.w(TAG, "exitPipMode 失败: ${e.message}")
            result.success(false)
        }
    }

    /**
     * 检查悬浮窗权限
     */
    private fun handleCheckOverlayPermission(call: MethodCall, result: MethodChannel.Result) {
        // Reads the draw-over-other-apps permission directly and ignores the call arguments.
        val hasPermission = Settings.canDrawOverlays(context)
        Log.d(TAG, "checkOverlayPermission: $hasPermission")
        result.success(hasPermission)
    }

    /**
     * 请求悬浮窗权限
     */
    private fun handleRequestOverlayPermission(result: MethodChannel.Result) {
        try {
            // Opens the system page where the user grants overlay permission for this package;
            // true only means the page was launched, not that the permission was granted.
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}")
            ).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            Log.d(TAG, "requestOverlayPermission: 已跳转系统设置")
            result.success(true)
        } catch (e: Exception) {
            Log.w(TAG, "requestOverlayPermission 失败: ${e.message}")
            result.success(false)
        }
    }

    /**
     * 打开画中画设置界面
     */
    private fun handleOpenPipSettings(result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result.success(false); return
        }
        try {
            // 尝试打开系统画中画设置页面
            val intent = Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS",
                Uri.parse("package:${context.packageName}")).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            Log.d(TAG, "openPipSettings: 已跳转 PIP 系统设置")
            result.success(true)
        } catch (e: Exception) {
            Log.w(TAG, "openPipSettings 失败,降级到 App 详情页: ${e.message}")
            try {
                // 降级: 打开 App 详情页
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}")).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
                result.success(true)
            } catch (e2: Exception) {
                Log.e(TAG, "降级跳转也失败: ${e2.message}")
                result.success(false)
            }
        }
    }

    /**
     * 设置悬浮窗视频信息
     */
    private fun handleSetFloatingVideoInfo(call: MethodCall, result: MethodChannel.Result) {
        // Unlike handleEnterPipMode, the size is stored as given, with no minimum and no clamping.
        cachedWidth = call.argument<Int>("width") ?: 0
        cachedHeight = call.argument<Int>("height") ?: 0
        cachedVideoUrl = call.argument<String>("videoUrl")
        // 悬浮窗引擎的 getVideoUrl 读取这里设置的地址
        FlutterViewManager.videoUrl = cachedVideoUrl ?: ""
        Log.d(TAG, "setFloatingVideoInfo: ${cachedWidth}x${cachedHeight}, url=$cachedVideoUrl")
        result.success(true)
    }

    /**
     * 通知 Flutter 端 PIP 模式变化
     * @param isInPipMode 当前是否处于 PIP 模式
     * @param isRestore 是否是从 PIP 恢复
     */
    fun notifyPipModeChanged(isInPipMode: Boolean, isRestore: Boolean = false) {
        Log.d(TAG, "通知 Flutter PIP 模式变化: isInPipMode=$isInPipMode, isRestore=$isRestore")
        // Flutter receives a map with the Boolean keys "isInPipMode" and "isRestore", and
        // isRestore is false unless the caller passes it.
        channel?.invokeMethod("onPipModeChanged", mapOf(
            "isInPipMode" to isInPipMode,
            "isRestore" to isRestore
        ))
    }

    /**
     * 通知 Flutter 侧返回键按下
     */
    fun notifyBackPressed() {
        Log.d(TAG, "通知 Flutter 返回键按下")
        channel?.invokeMethod("onBackPressed", null)
    }
}
