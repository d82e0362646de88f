/*
 * Keeps one process-wide MethodChannel and forwards native logs and events to Dart through it.
 * init stores the channel and at once sends a first INFO entry. sendLog drops two noisy message
 * patterns, writes the rest to logcat at a level chosen from the level string, and sends a map to
 * onNativeLog. sendData sends a map to onNativeData without filtering and without level-based
 * logcat output. Before init both skip the channel, so logs still reach logcat while events are
 * lost.
 */
package com.example.sport_live.logger

import android.util.Log
import io.flutter.plugin.common.MethodChannel

/**
 * Native端日志记录器
 * 用于向Flutter发送日志信息
 */
class NativeLogger {
    companion object {
        private const val TAG = "NativeLogger"
        /**
         * Shared by every call; a later init replaces it.
         */
        private var channel: MethodChannel? = null

        /**
         * 初始化日志记录器
         */
        fun init(methodChannel: MethodChannel) {
            channel = methodChannel
            Log.i(TAG, "NativeLogger初始化完成，可以向Flutter发送日志")
            // 发送初始化日志
            sendLog("INFO", "NativeLogger初始化完成", null)
        }

        /**
         * 检查日志是否应该被过滤（不发送到Flutter）
         */
        private fun shouldFilterLog(level: String, message: String): Boolean {
            // 过滤 ERROR 级别的 fail to open node 日志
            if (level == "ERROR" && message.contains("fail to open node")) {
                // Substring checks are case-sensitive: (ERROR, "fail to open node x") is dropped
                // and (WARNING, "fail to open node x") is kept. Any level whose message contains
                // both "Permission denied" and "vendor_display_prop" is dropped.
                return true
            }
            // 过滤 vendor_display_prop 相关的 Permission denied 消息
            if (message.contains("Permission denied") && message.contains("vendor_display_prop")) {
                return true
            }
            return false
        }

        /**
         * 发送日志到Flutter
         */
        fun sendLog(level: String, message: String, data: Any?) {
            // 检查是否应该过滤此日志
            if (shouldFilterLog(level, message)) {
                // Filtered messages are dropped before logcat as well, so this logger leaves no
                // trace of them. Unknown level strings are written to logcat as debug.
                return  // 过滤掉的日志不发送到 Flutter
            }

            // 同时输出到Android日志系统
            when (level) {
                "DEBUG" -> Log.d(TAG, message)
                "INFO" -> Log.i(TAG, message)
                "WARNING" -> Log.w(TAG, message)
                "ERROR" -> Log.e(TAG, message)
                else -> Log.d(TAG, message)
            }

            // 尝试发送到Flutter
            channel?.let {
                try {
                    // The map only accepts non-null values, so data is added only when present;
                    // timestamp is epoch milliseconds.
                    val logData = mutableMapOf<String, Any>()
                    logData["level"] = level
                    logData["message"] = message
                    logData["timestamp"] = System.currentTimeMillis()
                    logData["tag"] = TAG

                    if (data != null) {
                        logData["data"] = data
                    }

                    // 调用Flutter的onNativeLog方法
                    it.invokeMethod("onNativeLog", logData)
                } catch (e: Exception) {
                    // 如果发送失败，至少确保Android日志能看到
                    Log.e(TAG, "向Flutter发送日志失败: ${e.message}")
                }
            }
        }

        /**
         * 发送数据到Flutter
         */
        fun sendData(eventType: String, data: Any?) {
            channel?.let {
                try {
                    // The value type is nullable, yet a null data is still left out rather than
                    // sent as null. The logcat line after invokeMethod is skipped if the call
                    // throws.
                    val eventData = mutableMapOf<String, Any?>()
                    eventData["eventType"] = eventType
                    eventData["timestamp"] = System.currentTimeMillis()

                    if (data != null) {
                        eventData["data"] = data
                    }

                    // 调用Flutter的onNativeData方法
                    it.invokeMethod("onNativeData", eventData)

                    Log.d(TAG, "向Flutter发送数据: eventType=$eventType, data=$data")
                } catch (e: Exception) {
                    Log.e(TAG, "向Flutter发送数据失败: ${e.message}")
                }
            }
        }

        /**
         * Debug日志
         */
        fun d(message: String, data: Any? = null) {
            // These shorthands pass the exact level strings that sendLog's logcat switch matches.
            sendLog("DEBUG", message, data)
        }

        /**
         * Info日志
         */
        fun i(message: String, data: Any? = null) {
            sendLog("INFO", message, data)
        }

        /**
         * Warning日志
         */
        fun w(message: String, data: Any? = null) {
            sendLog("WARNING", message, data)
        }

        /**
         * Error日志
         */
        fun e(message: String, data: Any? = null) {
            sendLog("ERROR", message, data)
        }
    }
}
