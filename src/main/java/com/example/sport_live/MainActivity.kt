/*
 * Hosts the Flutter UI and relays activity events: back presses, destruction and
 * picture-in-picture changes go to PluginRegistrar, while pause, stop and resume are mirrored onto
 * the engine's lifecycle channel. One lazily created FlutterViewManager instance gets
 * createAndShowWindow in onStop and dismiss on every onResume. onCreate calls
 * FlutterViewManager.initEngine first, so that step happens before either of those calls.
 */
package com.example.sport_live

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import com.example.sport_live.plugins.PluginRegistrar
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    companion object {
        private const val TAG = "MainActivity"
    }


    // 悬浮窗管理器, 整个 Activity 只保留一个
    private val flutterViewManager by lazy { FlutterViewManager(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "MainActivity onCreate")
        // 预先创建悬浮窗使用的 Flutter 引擎
        FlutterViewManager.initEngine(applicationContext)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        Log.i(TAG, "开始配置Flutter引擎...")

        // A registration failure is logged, not rethrown, so the activity keeps running.
        try {
            // 使用插件注册器统一管理所有插件
            PluginRegistrar.registerAllPlugins(flutterEngine, this.applicationContext, this)

            Log.i(TAG, "✅ Flutter引擎配置完成")

        } catch (e: Exception) {
            Log.e(TAG, "❌ Flutter引擎配置失败: ${e.message}", e)
        }
    }

    /**
     * super.onBackPressed always runs after the registrar call, whatever the registrar did.
     */
    override fun onBackPressed() {
        // 当用户按返回键时，先交给插件注册器处理
        PluginRegistrar.onBackPressed()

        // 调用父类的处理
        super.onBackPressed()
    }

    /**
     * Registrar cleanup runs before super.onDestroy, while the activity is still alive.
     */
    override fun onDestroy() {
        // 清理插件资源
        PluginRegistrar.onDestroy()

        super.onDestroy()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        Log.d(TAG, "onPictureInPictureModeChanged: isInPipMode=$isInPictureInPictureMode")
        
        // 通知相关插件PIP状态变化
        PluginRegistrar.notifyPipModeChanged(isInPictureInPictureMode)
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "Activity暂停")

        // 通知Flutter应用进入非活动状态
        flutterEngine?.lifecycleChannel?.appIsInactive()
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "Activity停止")

        // The engine is told it is paused before the window check below.
        flutterEngine?.lifecycleChannel?.appIsPaused()

        // 有视频地址且已获悬浮窗权限时, 退到后台显示悬浮窗
        if (FlutterViewManager.videoUrl.isNotEmpty() && FlutterViewManager.checkOverlayPermission(this)) {
            // Reached only when both conditions hold; && skips the permission check entirely when
            // videoUrl is empty.
            flutterViewManager.createAndShowWindow()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "Activity恢复")

        // dismiss runs on every resume, including the first, which is normally where the lazy
        // manager gets created. Failures from it or from the lifecycle call are logged, so resume
        // is not interrupted.
        try {
            // 通知Flutter应用回到前台状态
            flutterEngine?.lifecycleChannel?.appIsResumed()

            // 回到前台时关闭悬浮窗, 避免重复显示
            flutterViewManager.dismiss()

            Log.d(TAG, "✅ Activity恢复处理完成")

        } catch (e: Exception) {
            Log.e(TAG, "❌ Activity恢复处理失败: ${e.message}", e)
        }
    }

    override fun detachFromFlutterEngine() {
        super.detachFromFlutterEngine()
        Log.d(TAG, "从Flutter引擎分离")
    }

}
