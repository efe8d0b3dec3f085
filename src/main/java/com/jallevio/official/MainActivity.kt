/*
 * Hosts a WebView that loads the app_url string resource with JavaScript on and an
 * AndroidInterface object exposed to pages as "android". It also offers public methods for APK
 * updates, version, clipboard, storage, orientation, system bars and device id. mHandler runs on
 * the main looper, so page loads and exceptUrl changes happen on the UI thread. The WebViewClient
 * reads exceptUrl on every navigation to decide whether to keep the page or hand the URL to the
 * bridge's openURL.
 */
package com.jallevio.official

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {
    private lateinit var webView: WebView

    // Set while "jump all http" is on: links starting with it still load in the WebView
    private var exceptUrl: String? = null

    /**
     * Code 4 loads msg.obj, 5 stores it as exceptUrl and 6 clears exceptUrl; other codes are
     * ignored. Because the handler is bound to the main looper, messages sent from other threads
     * still reach the WebView on its own thread.
     */
    val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                4 -> webView.loadUrl(msg.obj as String)
                5 -> exceptUrl = msg.obj as String
                6 -> exceptUrl = null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bridge = AndroidInterface(this)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(bridge, "android")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // A null exceptUrl means redirection is off, so every navigation stays in the
                // WebView.
                val except = exceptUrl ?: return false
                if (!url.startsWith("http") || (except.isNotEmpty() && url.startsWith(except))) {
                    return false
                }
                bridge.openURL(url)
                return true
            }
        }
        setContentView(webView)
        webView.loadUrl(getString(R.string.app_url))
    }

    /**
     * Downloads into this app's external Downloads folder under the URL's last path segment, then
     * installs from a receiver tied to this call's download id; each call registers its own
     * receiver.
     */
    fun updateApk(download: String) {
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(download)
        val id = manager.enqueue(
            DownloadManager.Request(uri)
                .setMimeType(APK_MIME_TYPE)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment)
        )
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Completions of other downloads, including earlier updateApk calls, are skipped
                // and leave this receiver registered.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) {
                    return
                }
                // Unregistering first means a repeated completion broadcast cannot start a second
                // install.
                unregisterReceiver(this)
                val install = Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(install.setDataAndType(manager.getUriForDownloadedFile(id), APK_MIME_TYPE))
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Android 13 and later require an exported or not-exported flag on runtime receivers, and
        // this broadcast comes from the system download service, outside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    fun getVersion(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    fun getClipboard(): String {
        val clip = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        return clip?.getItemAt(0)?.text?.toString() ?: ""
    }

    private val storage get() = getSharedPreferences("storage", Context.MODE_PRIVATE)

    /**
     * A null value deletes the key; commit writes synchronously and returns whether the write
     * succeeded.
     */
    fun setStorage(key: String, value: String?): Boolean {
        val editor = storage.edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        return editor.commit()
    }

    fun getStorage(key: String): String = storage.getString(key, "") ?: ""

    /**
     * Any value other than the two names unlocks rotation. The change runs on the UI thread: at
     * once if called there, otherwise after posting.
     */
    fun setOrientation(value: String) = runOnUiThread {
        requestedOrientation = when (value) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * Looks up the platform dimen by name and returns its pixel size. Unknown positions and an
     * absent resource (getIdentifier gives 0) both return 0.
     */
    fun GetSystemBarInfo(pos: String): Int {
        val name = when (pos) {
            "top" -> "status_bar_height"
            "bottom" -> "navigation_bar_height"
            else -> return 0
        }
        val id = resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /**
     * "hide" hides the status and navigation bars in sticky immersive mode, and "show" clears
     * every flag. Any other value returns from the lambda and leaves visibility unchanged.
     */
    @Suppress("DEPRECATION")
    fun SetSystemBar(info: String) = runOnUiThread {
        window.decorView.systemUiVisibility = when (info) {
            "hide" -> View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            "show" -> View.SYSTEM_UI_FLAG_VISIBLE
            else -> return@runOnUiThread
        }
    }

    fun GetDevice(): String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

    companion object {
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
