/*
 * Shows a Flutter-rendered floating window over other apps and keeps it in step with the Dart
 * side. The companion object owns one FlutterEngine shared by every instance, plus two method
 * channels. Dart reads the current videoUrl through one channel and is told about show/hide
 * changes through the other. initEngine must succeed before createAndShowWindow does anything.
 * createAndShowWindow starts the overlayMain Dart entrypoint once, resumes the engine, and adds a
 * draggable container holding a FlutterView and restore/close buttons to the WindowManager.
 * dismiss reverses this and pauses the engine.
 */
package com.example.sport_live

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel

 class FlutterViewManager (private val context: Context){

    companion object {
        private const val TAG = "float"  // 统一日志标签

        private const val PIP_CHANNEL = "pip_channel"
        private const val CHANNEL = "pip_video_channel"

        /**
         * Lives in the companion, so every FlutterViewManager shares this engine and its single
         * Dart isolate.
         */
        private lateinit var flutterEngine: FlutterEngine
        /**
         * Set to true only after the engine and both channels exist; if engine creation throws it
         * stays false, and createAndShowWindow then returns early.
         */
        private var isEngineInitialized = false
        /**
         * Read each time Dart calls getVideoUrl, so it must be assigned before the Dart side asks
         * for it.
         */
        var videoUrl = ""

        private lateinit var pipChannel: MethodChannel
        private lateinit var methodChannel: MethodChannel


        /**
         * Calling this again is harmless once it has succeeded. It builds the engine and channels
         * but runs no Dart code; the entrypoint starts later in createAndShowWindow.
         */
        fun initEngine(context: Context) {

            if(isEngineInitialized && ::flutterEngine.isInitialized) {


                Log.d(TAG, "Flutter引擎已初始化，跳过重复初始化")
                return
            }




            Log.d(TAG, "开始初始化Flutter引擎")

            try {



                // 创建Flutter引擎
                flutterEngine = FlutterEngine(context)

                Log.d(TAG, "Flutter引擎创建成功")

                methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)

                // Only getVideoUrl is answered, with the value videoUrl holds at call time; any
                // other method name gets notImplemented.
                methodChannel.setMethodCallHandler { call, result ->
                    if (call.method == "getVideoUrl") {
                        Log.d(TAG, "getVideoUrl called, url: $videoUrl")
                        result.success(videoUrl)
                    } else {
                        result.notImplemented()
                    }
                }

                // 初始化方法通道
                pipChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PIP_CHANNEL)

                Log.d(TAG, "方法通道设置完成")


                isEngineInitialized = true
                Log.d(TAG, "Flutter引擎基础初始化完成，等待激活时执行Dart代码")

            } catch (e: Exception) {
                Log.e(TAG, "Flutter引擎初始化失败: ${e.message}", e)
                isEngineInitialized = false
            }

        }

         /**
          * Opens the system overlay-permission screen only when drawing over other apps is not yet
          * allowed. NEW_TASK is required because the context may not be an Activity.
          */
         fun requestOverlayPermission(context: Context) {
             if (!Settings.canDrawOverlays(context)) {
                 val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                 intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                 context.startActivity(intent)
             }
         }



        fun checkOverlayPermission(context: Context): Boolean {
            return Settings.canDrawOverlays(context)
        }
    }


    /**
     * Looked up lazily on first use.
     */
    private val windowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }


    /**
     * params is assigned before rootView on the creation path, so whenever rootView is non-null,
     * params is already set for the reuse branch.
     */
    private lateinit var flutterView: FlutterView
    private lateinit var params: WindowManager.LayoutParams
    private var rootView: View? = null

    /**
     * Converts dp to whole pixels by truncation; with density 2.75, 224 dp gives 616 px and 126 dp
     * gives 346 px (346.5 truncated).
     */
    private fun getDp(dp: Int) = (dp * context.resources.displayMetrics.density).toInt()

    // 窗口尺寸
    private val windowWidth = getDp(224)
    /**
     * 224 by 126 is a 16:9 window.
     */
    private val windowHeight = getDp(126)
    /**
     * Drag state: the window position and the raw finger position captured on ACTION_DOWN, against
     * which each ACTION_MOVE is measured.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f

    /**
     * 创建并显示悬浮窗（支持键盘输入）
     */
    fun createAndShowWindow() {
        Log.d(TAG, "开始创建支持输入法的悬浮窗")


        // 检查Flutter引擎是否已初始化
        if (!isEngineInitialized) {
            Log.e(TAG, "Flutter 引擎未初始化，无法创建悬浮窗")
            return
        }

        try {


            // 确保Dart代码正在执行
            if (!flutterEngine.dartExecutor.isExecutingDart) {
                Log.d(TAG, "执行overlayMain入口点")
                flutterEngine.dartExecutor.executeDartEntrypoint(
                    DartExecutor.DartEntrypoint(
                        "lib/main.dart",
                        "overlayMain"
                    )
                )

                // 等待Dart引擎启动
                var retryCount = 0
                // Blocks the calling thread with up to 10 polls of 200 ms (about 2 s). A failed
                // start is only logged, and window creation carries on.
                while (!flutterEngine.dartExecutor.isExecutingDart && retryCount < 10) {
                    Thread.sleep(200)
                    retryCount++
                    Log.d(TAG, "等待Dart引擎启动... 重试次数: $retryCount")
                }

                if (flutterEngine.dartExecutor.isExecutingDart) {
                    Log.d(TAG, "Dart引擎启动成功")
                } else {
                    Log.e(TAG, "Dart引擎启动失败")
                }
            }

            // 确保Flutter引擎生命周期为已恢复状态
            flutterEngine.lifecycleChannel.appIsResumed()
            Log.d(TAG, "Flutter引擎已激活")


            // 如果之前存在视图，先尝试重新添加
            // A view still showing has a parent, and is not added a second time.
            if (rootView != null) {
                try {
                    if (rootView!!.parent == null) windowManager.addView(rootView!!, params)
                    // The reuse path sends the same notification as a fresh window and returns
                    // before any new views are built. If addView throws, the reference is cleared
                    // and a new window is built below.
                    pipChannel.invokeMethod("onPipModeChanged", mapOf("isInPipMode" to true, "isRestore" to true))
                    return
                } catch (e: Exception) {
                    Log.e(TAG, "Error adding existing view: ${e.message}")
                    rootView = null // 清除失效的引用
                }
            }

            // 创建可获取焦点的根容器，按下并移动时拖动窗口
            val rootContainer = ListenFrame(context){ event ->
                         when (event.action) {
                                MotionEvent.ACTION_DOWN -> {
                                 initialX = params.x
                                 initialY = params.y
                                 initialTouchX = event.rawX
                                 initialTouchY = event.rawY
                                 }
                              MotionEvent.ACTION_MOVE -> {
                               // The sign is reversed because the window's gravity is END|BOTTOM,
                               // so x counts from the right edge and y from the bottom. Moving the
                               // finger 50 px right gives dx = -50, so x shrinks and the window
                               // moves right.
                               val dx = (initialTouchX - event.rawX).toInt()
                               val dy = (initialTouchY - event.rawY).toInt()
                              params.x = initialX + dx
                              params.y = initialY + dy
                               // rootView is already set here, because touches only arrive after
                               // the window has been added.
                               windowManager.updateViewLayout(rootView, params)
                              }}}

            rootContainer.layoutParams = FrameLayout.LayoutParams(
                windowWidth,
                windowHeight
            )


            // 创建并配置 FlutterView
            flutterView = FlutterView(context).apply{
                // 设置布局参数
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,  // 填充父容器，确保触摸区域覆盖
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                // 性能优化：硬件加速
                setLayerType(View.LAYER_TYPE_HARDWARE, null)

                // 启用焦点
                isFocusable = true
                isFocusableInTouchMode = true

                // 附加到引擎
                attachToFlutterEngine(flutterEngine)

            }



            // 添加日志
            Log.d(TAG, "FlutterView 创建完成，已启用焦点和输入法支持")

            // 创建恢复按钮
            val restoreBtn = ImageView(context).apply {
                setImageResource(R.drawable.svg_dialog_restore)
                // Sends isRestore=false through dismiss first. After posting, it calls
                // dismiss(true), which finds rootView null and only re-notifies Dart with
                // isRestore=true and pauses again. If runningAppProcesses is null, the post and
                // the second dismiss are skipped.
                setOnClickListener {
                    dismiss(false)

                    // 检查应用是否在后台
                    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val appProcesses = activityManager.runningAppProcesses ?: return@setOnClickListener
                    val packageName = context.packageName
                    val appProcess = appProcesses.firstOrNull { it.processName == packageName }
                    // The app counts as in the background unless its own process is found with
                    // foreground importance.
                    val isAppInBackground = !(appProcess != null && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)

                    if (isAppInBackground) {
                        // REORDER_TO_FRONT brings an existing activity forward instead of stacking
                        // a new one.
                        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)?.apply {
                            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        launchIntent?.let { context.startActivity(it) }
                    }

                    EventBus.post("finishPip", "true")
                    dismiss(true)

                }


            }

            // Closing tells listeners finishPip=false and hides the window without a restore.
            val closeBtn = ImageView(context).apply {
                setImageResource(R.drawable.svg_dialog_close)
                setPadding(getDp(4), getDp(4), getDp(4), getDp(4))
                setOnClickListener {
                    EventBus.post("finishPip", "false")
                    dismiss(false)
                }
            }

            // 将FlutterView添加到容器
            rootContainer.addView(flutterView)

            // 添加控制按钮
            rootContainer.addView(
                restoreBtn,
                FrameLayout.LayoutParams(getDp(20), getDp(20)).apply {
                    gravity = Gravity.CENTER
                }
            )

            rootContainer.addView(
                closeBtn,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.TOP or Gravity.RIGHT }
            )

            // 创建窗口参数
            params = WindowManager.LayoutParams().apply {
                // 窗口类型
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

                // 窗口标志
                flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

                // 图片格式
                format = PixelFormat.RGB_565

                width = windowWidth
                height = windowHeight
                // The position is offset from the bottom-right corner: flush to the right edge and
                // 100 dp above the bottom.
                gravity = Gravity.END or Gravity.BOTTOM
                y = getDp(100)
            }

            // 保存窗口引用

            rootView = rootContainer

            // 添加视图到窗口
            windowManager.addView(rootView, params)
            Log.d(TAG, "✅ 支持输入法的悬浮窗创建成功")


            // Tells Dart the floating window is now visible.
            pipChannel.invokeMethod("onPipModeChanged", mapOf("isInPipMode" to true, "isRestore" to true))


        } catch (e: Exception) {
            Log.e(TAG, "创建悬浮窗失败: ${e.message}", e)
        }

    }


    /**
     * Dart is notified on every call, even when no window is showing. The view is removed and
     * detached only when rootView is set, and nulling it means repeat calls skip removal. A fresh
     * FlutterView is built on the next show. Exceptions, such as uninitialized channels after a
     * failed initEngine, are only logged.
     */
    fun dismiss(isRestore: Boolean = false) {
        try {




            pipChannel.invokeMethod("onPipModeChanged", mapOf("isInPipMode" to false, "isRestore" to isRestore))

            rootView?.let {



                windowManager.removeView(it)
                flutterView.detachFromFlutterEngine()

                rootView = null // 避免重复移除

            }

            // Paused on each dismiss; createAndShowWindow resumes it.
            flutterEngine.lifecycleChannel.appIsPaused()
            Log.d(TAG, "悬浮窗已销毁，Flutter 引擎已暂停")

    } catch (e: Exception) {
        Log.e(TAG, "销毁悬浮窗时发生错误: ${e.message}")
    }

}
}
