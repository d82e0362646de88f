/*
 * Keeps one token and vendor pair that the registration callback sets and getTokenAsync reads,
 * with a queue of callers who asked before any token was held. The callback writes the pair and
 * empties the queue under the object's lock, and getTokenAsync checks the token and joins the
 * queue under the same lock. Every answer goes through answer, so callers are called back later on
 * the main looper, outside the lock.
 */
package com.example.sport_live.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import devicepush.DevicePushService

/**
 * 推送帮助类
 * 向设备推送服务注册并保存 token 与厂商; 回调都在主线程执行
 */
object PushHelper {

    private const val TAG = "PushHelper"

    private var token: String? = null
    private var vendor: String? = null
    private val waitingCallbacks = mutableListOf<(String?, String?) -> Unit>()

    /**
     * 注册推送, 结果交给所有等待中的回调; 注册失败时它们收到 (null, null)
     */
    fun init(context: Context) {
        DevicePushService.register(context.applicationContext) { newToken, newVendor ->
            Log.i(TAG, "推送注册结果: vendor=$newVendor, token=${newToken != null}")
            // Inside this lambda, this is the PushHelper object, so this block shares the
            // @Synchronized lock of getTokenAsync. A caller therefore either joins the queue
            // before the flush or reads the new token after it, and is never stranded between the
            // two.
            synchronized(this) {
                token = newToken
                vendor = newVendor
                waitingCallbacks.forEach { answer(it, newToken, newVendor) }
                waitingCallbacks.clear()
            }
        }
    }

    /**
     * 已有 token 时立即回调, 否则等 init 拿到结果再回调
     */
    @Synchronized
    fun getTokenAsync(callback: (String?, String?) -> Unit) {
        // A null token, including one left by a failed registration, queues the caller. After a
        // failure the queue was already emptied, so new callers wait for the next init's result.
        if (token == null) waitingCallbacks.add(callback) else answer(callback, token, vendor)
    }

    private fun answer(callback: (String?, String?) -> Unit, token: String?, vendor: String?) {
        // The callback is always posted, even on the main thread. It never runs inside this call
        // or while the lock is held.
        Handler(Looper.getMainLooper()).post { callback(token, vendor) }
    }
}
