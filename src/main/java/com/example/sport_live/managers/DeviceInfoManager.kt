/*
 * Answers Flutter method-channel queries for device identity and build details. Each handler reads
 * Settings.Secure ANDROID_ID and/or Build fields and replies through the given result. Most reply
 * with a map carrying "success", "error" and one payload key, and report failures as
 * success(false) maps. getIMEIMd5 instead replies with a bare string and reports failures as a
 * channel error. setFlutterChannel hands the channel to NativeLogger.init, and most handlers log
 * through NativeLogger while the MD5 handler and printDeviceInfo use Log directly.
 */
package com.example.sport_live.managers

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.example.sport_live.logger.NativeLogger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest

/**
 * 合规版设备信息管理器
 *
 * 用于获取设备相关信息,基于以下原则:
 * 1. IMEI/OAID/IMSI 信息一律不收集、不上报
 * 2. 仅收集非敏感信息: androidId、品牌、型号等
 */
class DeviceInfoManager(private val context: Context) {

    companion object {
        private const val TAG = "DeviceInfoManager"
        const val CHANNEL_NAME = "com.example.sport_live/device_info"
    }

    /// 设置 Flutter 通道以启用日志回传
    fun setFlutterChannel(channel: MethodChannel) {
        // The channel passed here is the one the logger is initialised with; the handlers below do
        // not use it to reply.
        NativeLogger.init(channel)
        NativeLogger.i("DeviceInfoManager Flutter通道已设置，Android日志将回传到Flutter")
    }
    
    /**
     * 处理来自 Flutter 的方法调用
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        NativeLogger.d("收到设备信息方法调用: ${call.method}")

        // Each handler catches its own exceptions, so this outer catch only sees what escapes them
        // and reports it as a DEVICE_INFO_ERROR channel error.
        try {
            when (call.method) {
                "getAllDeviceInfo" -> handleGetAllDeviceInfo(result)
                "getAndroidId" -> handleGetAndroidId(result)
                // getIMEI 返回 Android ID, getOAID 原生端不提供; 均不返回真实 IMEI/OAID
                "getIMEI" -> handleGetIMEI(result)
                "getOAID" -> handleGetOAID(result)
                // 设备标识 MD5 (Android ID 派生, 全小写)
                "getIMEIMd5" -> handleGetIMEIMd5(result)
                else -> {
                    NativeLogger.w("未实现的方法: ${call.method}")
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            NativeLogger.e("处理设备信息方法调用时发生异常: ${e.message}")
            result.error("DEVICE_INFO_ERROR", "设备信息获取失败: ${e.message}", null)
        }
    }

    /**
     * OAID 由 Flutter 侧 Android_CN_OAID 插件采集, 原生端只返回失败结果
     */
    private fun handleGetOAID(result: MethodChannel.Result) {
        NativeLogger.i("OAID 由 Flutter 侧 Android_CN_OAID 获取, 原生端不提供")
        // Replies through success, not error, so the Flutter side always receives a map here with
        // success false and a null oaid.
        result.success(mapOf(
            "success" to false,
            "error" to "请使用 Flutter 层的 OAID 插件获取",
            "oaid" to null,
        ))
    }

    /**
     * 获取设备标识 (返回 Android ID)
     *
     * 字段名为 imei, 实际承载的是 Android ID.
     */
    private fun handleGetIMEI(result: MethodChannel.Result) {
        try {
            // A null from getString becomes "" so one emptiness check covers both cases; the
            // payload key is "imei" but the value is the Android ID.
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            if (androidId.isNotEmpty()) {
                // Only the first 8 characters reach the log, followed by a fixed mask.
                NativeLogger.i("✅ 返回 Android ID 作为设备标识: ${androidId.take(8)}****")
                result.success(
                    mapOf(
                        "success" to true,
                        "imei" to androidId,
                        "error" to null,
                    ),
                )
            } else {
                NativeLogger.w("⚠️ Android ID 为空")
                result.success(
                    mapOf(
                        "success" to false,
                        "error" to "Android ID 不可用",
                        "imei" to null,
                    ),
                )
            }
        } catch (e: Exception) {
            NativeLogger.e("❌ 获取设备标识时发生异常: ${e.message}")
            result.success(
                mapOf(
                    "success" to false,
                    "error" to e.message,
                    "imei" to null,
                ),
            )
        }
    }

    /**
     * 获取设备标识 MD5 (Android ID 派生, 全小写 32 位 hex)
     * Android ID 为空 → 空串
     */
    private fun handleGetIMEIMd5(result: MethodChannel.Result) {
        try {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            // An empty ID replies with an empty string before hashing, so callers can tell "no ID"
            // apart from any real 32-character hash.
            if (androidId.isEmpty()) {
                Log.w(TAG, "Android ID 为空, 返回空 MD5")
                result.success("")
                return
            }
            val md5 = androidId.calculateMD5()
            Log.i(TAG, "设备标识 MD5(Android ID 派生, 全小写): $md5")
            result.success(md5)
        } catch (e: Exception) {
            Log.e(TAG, "获取设备标识 MD5 失败: ${e.message}", e)
            // Unlike the map-returning handlers, a failure here surfaces on the Flutter side as a
            // channel error with code IMEI_MD5_ERROR.
            result.error("IMEI_MD5_ERROR", "获取设备标识 MD5 失败: ${e.message}", null)
        }
    }

    /**
     * 计算字符串的 MD5 (32 位小写 hex)
     */
    private fun String.calculateMD5(): String {
        // MD5 always gives 16 bytes, and "%02x" renders each as two lowercase hex digits,
        // zero-padded and unsigned. For example, 0x0A becomes "0a" and -1 becomes "ff", so the
        // result is always 32 characters.
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(this.toByteArray())
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * [合规版] 获取 Android ID (返回 Map)
     */
    private fun handleGetAndroidId(result: MethodChannel.Result) {
        try {
            NativeLogger.i("开始获取Android ID")

            val androidId: String? = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            )

            // isNullOrEmpty treats a null and an empty ID alike, and both take the failure map
            // with a null androidId.
            if (!androidId.isNullOrEmpty()) {
                NativeLogger.i("✅ 成功获取Android ID: ${androidId.take(8)}****")
                result.success(mapOf(
                    "success" to true,
                    "androidId" to androidId,
                    "error" to null
                ))
            } else {
                NativeLogger.w("⚠️ 获取Android ID失败")
                result.success(mapOf(
                    "success" to false,
                    "error" to "获取Android ID失败",
                    "androidId" to null
                ))
            }
        } catch (e: Exception) {
            NativeLogger.e("❌ 获取Android ID时发生异常: ${e.message}")
            result.success(mapOf(
                "success" to false,
                "error" to e.message,
                "androidId" to null
            ))
        }
    }
    
    /**
     * [合规版] 获取所有设备信息 (返回 Map)
     * 仅收集: androidId、品牌、型号、制造商、设备名、产品名、安卓版本、SDK 版本
     * 不收集: IMEI / IMSI / OAID / MAC / ICCID / 传感器指纹
     */
    private fun handleGetAllDeviceInfo(result: MethodChannel.Result) {
        try {
            NativeLogger.i("开始获取所有设备信息(合规版)")

            val deviceInfo = mutableMapOf<String, Any?>()

            // The inner try means a failed ID read only leaves androidId null. The Build fields
            // are still filled, and the response still reports success true.
            val androidId: String? = try {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {
                NativeLogger.d("Android ID 获取失败: ${e.message}")
                null
            }
            deviceInfo["androidId"] = androidId
            // 兼容字段: imei 字段直接映射为 androidId, 并不是真实 IMEI。
            deviceInfo["imei"] = androidId
            // A fixed marker telling consumers that the imei value above is the Android ID, not a
            // hardware identifier.
            deviceInfo["imeiCompliance"] = "androidId-fallback"

            // Build string fields fall back to "" so every key is present as a string; sdkVersion
            // is an Int and needs no fallback.
            deviceInfo["brand"] = Build.BRAND ?: ""
            deviceInfo["model"] = Build.MODEL ?: ""
            deviceInfo["manufacturer"] = Build.MANUFACTURER ?: ""
            deviceInfo["device"] = Build.DEVICE ?: ""
            deviceInfo["product"] = Build.PRODUCT ?: ""
            deviceInfo["androidVersion"] = Build.VERSION.RELEASE ?: ""
            deviceInfo["sdkVersion"] = Build.VERSION.SDK_INT

            val response = mapOf(
                "success" to true,
                "deviceInfo" to deviceInfo,
                "error" to null
            )

            NativeLogger.i("✅ 设备信息获取完成(合规版)")
            result.success(response)
        } catch (e: Exception) {
            NativeLogger.e("❌ 获取设备信息时发生异常: ${e.message}")
            result.success(mapOf(
                "success" to false,
                "deviceInfo" to null,
                "error" to e.message
            ))
        }
    }
    
    /**
     * [合规版] 获取并打印设备信息(用于调试)
     */
    fun printDeviceInfo() {
        // Not reachable through handleMethodCall. It only writes to Log, including the unmasked
        // Android ID, and returns nothing to Flutter.
        try {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            Log.i(TAG, "设备信息 - Android ID: $androidId")
            Log.i(TAG, "设备信息 - 制造商: ${Build.MANUFACTURER}")
            Log.i(TAG, "设备信息 - 型号: ${Build.MODEL}")
            Log.i(TAG, "设备信息 - 系统版本: ${Build.VERSION.SDK_INT}")
            Log.i(TAG, "设备信息 - 版本代号: ${Build.VERSION.CODENAME}")
            
        } catch (e: Exception) {
            Log.e(TAG, "打印设备信息失败: ${e.message}")
        }
    }
}
