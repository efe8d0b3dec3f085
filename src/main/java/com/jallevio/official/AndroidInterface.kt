/*
 * Exposes a MainActivity to JavaScript running in a WebView, so page script can call every
 * @JavascriptInterface method here. Some methods read device or locale data straight from Build,
 * ActivityManager or the configuration. Others start an outside activity through an Intent, or
 * forward to a MainActivity method or its mHandler. The activity reference is the only state, so
 * every call relies on that activity. Bridge calls arrive on a WebView background thread, and the
 * navigation methods hand their argument to mHandler as messages rather than acting on it there.
 */
package com.jallevio.official

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.Locale

class AndroidInterface(private val activity: MainActivity) {
    @JavascriptInterface
    fun updateAPK(download: String) {
        activity.updateApk(download)
    }

    @JavascriptInterface
    fun getVersionName(): String {
        return activity.getVersion()
    }

    @JavascriptInterface
    fun getPackageNName(): String {
        return activity.packageName
    }

    @JavascriptInterface
    fun getOsVersion(): String {
        return Build.VERSION.RELEASE
    }

    @JavascriptInterface
    fun getDeviceModel(): String {
        return Build.MODEL
    }

    @JavascriptInterface
    fun getDeviceName(): String {
        return Build.DEVICE
    }

    @JavascriptInterface
    fun getSystemMemorySize(): Double {
        val memoryInfo: ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.getMemoryInfo(memoryInfo)
        // Returns total RAM in MiB as a Double: totalMem is in bytes and is divided by 1024 twice,
        // so 4294967296 bytes gives 4096.0. Multiplying by 1.0 first makes the divisions
        // floating-point instead of integer.
        return memoryInfo.totalMem * 1.0 / 1024 / 1024
    }

    @JavascriptInterface
    fun getDeviceBoard(): String {
        return Build.BOARD
    }

    @JavascriptInterface
    fun getLanguage(): String {
        return Locale.getDefault().language
    }

    @JavascriptInterface
    fun getCountry(): String {
        // Reads the first locale of the activity's current configuration, an API that needs
        // Android 7.0 or later. getLanguage uses the process default Locale instead, so the two
        // values can come from different locales.
        return activity.resources.configuration.locales[0].country
    }

    @JavascriptInterface
    fun getCpuModel(): String {
        return Build.HARDWARE
    }

    @JavascriptInterface
    fun openURL(url: String) {
        try {
            // 检查是否是Telegram链接
            val isTelegramLink = url.startsWith("https://t.me/", ignoreCase = true)
            
            if (isTelegramLink) {
                // 解析t.me链接，转换为tg://协议
                // 例如：https://t.me/username -> tg://resolve?domain=username
                // 例如：https://t.me/joinchat/xxxxx -> tg://join?invite=xxxxx
                val path = url.substringAfter("https://t.me/", "")
                val tgUrl = if (path.startsWith("joinchat/") || path.startsWith("+")) {
                    // 处理加入群组的链接
                    val inviteCode = path.substringAfter("joinchat/").substringAfter("+")
                    "tg://join?invite=$inviteCode"
                } else {
                    // 处理普通用户或群组链接
                    val username = path.split("?")[0].split("/")[0] // 提取用户名，去除参数和子路径
                    "tg://resolve?domain=$username"
                }
                
                Log.d("openURL", "Telegram link detected: $url -> $tgUrl")
                
                // 依次尝试的Telegram客户端包名
                val telegramAppPackages = listOf(
                    "org.telegram.messenger",
                    "org.telegram.messenger.web",
                    "org.thunderdog.challegram",
                    "com.xabber.android",
                    "com.tmessages.webclient"
                )
                
                // 方法1: 指定包名，使用tg://URI Scheme直接打开
                for (packageName in telegramAppPackages) {
                    // Each client is tried in list order with its package pinned. The first one
                    // that starts returns from openURL, and a missing package moves on to the
                    // next.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(tgUrl))
                        intent.setPackage(packageName)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        Log.d("openURL", "Successfully opened Telegram app ($packageName) with: $tgUrl")
                        return
                    } catch (e: ActivityNotFoundException) {
                        Log.d("openURL", "Telegram app not found ($packageName), trying next...")
                    } catch (e: Exception) {
                        Log.d("openURL", "Failed to open Telegram ($packageName): ${e.message}")
                    }
                }
                
                // 方法2: 使用tg://URI（不指定包名，让系统选择）
                try {
                    // 直接设置tg://URI，让系统找到可以处理该协议的应用
                    val telegramIntent = Intent(Intent.ACTION_VIEW, Uri.parse(tgUrl))
                    // With no package set, the system picks any app registered for the tg scheme.
                    // If there is none, control falls through to the browser fallback.
                    telegramIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(telegramIntent)
                    Log.d("openURL", "Opened Telegram app via tg:// protocol: $tgUrl")
                    return
                } catch (e: ActivityNotFoundException) {
                    Log.d("openURL", "No app found to handle tg:// protocol")
                } catch (e: Exception) {
                    Log.d("openURL", "Failed to open via tg:// protocol: ${e.message}")
                }
                
                // 如果Telegram应用未安装，使用浏览器打开原始URL
                Log.d("openURL", "Telegram not found, opening in browser: $url")
                val intentChrome = Intent(Intent.ACTION_VIEW)
                intentChrome.addCategory(Intent.CATEGORY_BROWSABLE)
                intentChrome.setData(Uri.parse(url))
                // This fallback adds FLAG_ACTIVITY_CLEAR_TASK alongside NEW_TASK, so the target's
                // existing task is cleared before it starts, unlike the plain path below.
                intentChrome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intentChrome)
                return
            }
            
            // 非Telegram链接，使用默认方式打开
            val intentChrome = Intent(Intent.ACTION_VIEW)
            intentChrome.addCategory(Intent.CATEGORY_BROWSABLE)
            intentChrome.setData(Uri.parse(url))
            intentChrome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intentChrome)
        } catch (e: Exception) {
            Log.e("openURL", "打开链接失败: ${e.message}")
        }
    }

    @JavascriptInterface
    fun share(text: String) {
        try {
            val intent = Intent()
            intent.setAction(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, text)
            intent.setType("text/plain")
            // A null title still shows the system picker of plain-text receivers. A failure is
            // logged with a fixed message and not reported back to the page.
            activity.startActivity(Intent.createChooser(intent, null))
        } catch (e: Exception) {
            Log.e("Error", "调用分享接口出错")
        }
    }

    @JavascriptInterface
    fun loadUrl(url: String) {
        // Sends the URL to activity.mHandler as a message with what 4 and the URL as obj, and the
        // handler decides what follows. startJumpAllHttp and stopJumpAllHttp use the same pattern
        // with 5 and 6.
        val msg = activity.mHandler.obtainMessage(4, url)
        activity.mHandler.sendMessage(msg)
    }

    @JavascriptInterface
    fun startJumpAllHttp(exceptUrl: String) {
        val msg = activity.mHandler.obtainMessage(5, exceptUrl)
        activity.mHandler.sendMessage(msg)
    }

    @JavascriptInterface
    fun stopJumpAllHttp(exceptUrl: String) {
        val msg = activity.mHandler.obtainMessage(6, exceptUrl)
        activity.mHandler.sendMessage(msg)
    }

    @JavascriptInterface
    fun setClipBoard(content: String) {
        val cmb = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the primary clip with content as plain text; SKG_CLIPBOARD is only the clip's
        // label.
        val mClipData = ClipData.newPlainText("SKG_CLIPBOARD", content)
        cmb.setPrimaryClip(mClipData)
    }

    @JavascriptInterface
    fun getClipBoard(): String {
        return activity.getClipboard()
    }

    @JavascriptInterface
    fun setStorage(key: String, value: String): Boolean {
        return activity.setStorage(key, value)
    }

    @JavascriptInterface
    fun setStorage(key: String): Boolean {
        // The one-argument overload forwards the key with a null value, and
        // MainActivity.setStorage decides what null means.
        return activity.setStorage(key, null)
    }

    @JavascriptInterface
    fun getStorage(key: String): String {
        return activity.getStorage(key)
    }

    @JavascriptInterface
    fun SetOrientation(value: String) {
        activity.setOrientation(value)
    }

    @JavascriptInterface
    fun GetSystemBarInfo(pos: String): Int {
        return activity.GetSystemBarInfo(pos)
    }

    @JavascriptInterface
    fun SetSystemBar(info: String) {
        activity.SetSystemBar(info)
    }
    @JavascriptInterface
    fun GetDevice(): String {
        return activity.GetDevice()
    }
}
