/*
 * Bridges Flutter method-channel calls to one Wi-Fi multicast lock, kept in a nullable field
 * shared by all paths. Acquire creates the lock from the application context's WifiManager,
 * switches off reference counting, acquires it, stores it and returns whether that worked. Release
 * frees the stored lock if it is held and always clears the field, and dispose runs the same
 * release path. A repeated acquire while the lock is held returns true without creating a second
 * lock.
 */
package com.example.sport_live.managers

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * DLNA 投屏相关的原生能力
 * 主要用于在投屏期间持有 Wi-Fi MulticastLock，以便接收 UPnP 组播发现数据。
 */
class CastManager(private val context: Context) {

    companion object {
        const val CHANNEL_NAME = "com.qiuyun.sport.app/dlna_cast"
        private const val TAG = "DlnaCastManager"
        private const val LOCK_TAG = "sport_live_dlna_multicast"
    }

    /**
     * Null before the first acquire and after any release; a non-null lock can still be unheld, so
     * callers check isHeld rather than nullness.
     */
    private var multicastLock: WifiManager.MulticastLock? = null

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "acquireMulticastLock" -> result.success(acquireMulticastLock())
            "releaseMulticastLock" -> {
                releaseMulticastLock()
                result.success(true)
            }
            "isMulticastLockHeld" -> result.success(multicastLock?.isHeld == true)
            else -> result.notImplemented()
        }
    }

    private fun acquireMulticastLock(): Boolean {
        return try {
            // Returns early only when the stored lock is actually held; a stale unheld lock falls
            // through and is replaced by a new one below.
            if (multicastLock?.isHeld == true) {
                Log.d(TAG, "MulticastLock 已持有, 跳过重复 acquire")
                return true
            }
            // The safe cast turns a missing or unexpected service into null, which the next branch
            // reports as false instead of throwing.
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiManager == null) {
                Log.w(TAG, "WifiManager 不可用, 无法持有 MulticastLock")
                return false
            }

            val lock = wifiManager.createMulticastLock(LOCK_TAG)
            // 不使用引用计数, 这样本类可以用 isHeld 状态控制释放, 避免重复 release 抛错
            lock.setReferenceCounted(false)
            lock.acquire()
            multicastLock = lock
            Log.d(TAG, "✅ MulticastLock 已持有")
            true
        } catch (e: Exception) {
            Log.e(TAG, "❌ acquire MulticastLock 失败: ${e.message}", e)
            false
        }
    }

    private fun releaseMulticastLock() {
        try {
            val lock = multicastLock
            if (lock != null && lock.isHeld) {
                lock.release()
                Log.d(TAG, "✅ MulticastLock 已释放")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ release MulticastLock 失败: ${e.message}", e)
        } finally {
            // Runs even if release throws, so the next acquire always starts from a fresh lock
            // rather than reusing a broken one.
            multicastLock = null
        }
    }

    fun dispose() {
        releaseMulticastLock()
    }
}
