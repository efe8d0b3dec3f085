/*
 * Robolectric tests that drive MainActivity through the same AndroidInterface object a page sees,
 * fetched from the WebView's shadow under "android". JUnit builds a fresh activity for each test,
 * and intents the code starts are read back in order from the application shadow's
 * nextStartedActivity queue. Work queued on the main looper runs only when idle() drains it, so
 * checks on loads, redirection and the install intent follow an idle() call.
 */
package com.jallevio.official

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * onCreate passed the WebView to setContentView, so it is the sole child of the content frame.
     */
    private val webView = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("android") as AndroidInterface
    private val app = shadowOf(activity.application)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Calls the installed WebViewClient directly: true means the URL was handed out, false means
     * it stays in the WebView.
     */
    private fun navigate(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun startLoadsAppUrlWithBridge() {
        assertEquals(activity.getString(R.string.app_url), shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test
    fun deviceAndAppInfo() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("1.0.0", bridge.getVersionName())
        assertEquals(Build.HARDWARE, bridge.getCpuModel())
        assertEquals("a1b2", bridge.GetDevice())
    }

    @Test
    fun openUrlOpensTelegramLinksInTelegramAndOthersInBrowser() {
        bridge.openURL("https://t.me/joinchat/abc")
        assertEquals("tg://join?invite=abc", app.nextStartedActivity.dataString)
        bridge.openURL("https://t.me/someone/12?single")
        assertEquals("tg://resolve?domain=someone", app.nextStartedActivity.dataString)
        bridge.openURL("https://example.org/page")
        assertEquals("https://example.org/page", app.nextStartedActivity.dataString)
    }

    @Test
    fun share() {
        bridge.share("hello")
        // The started intent carries the text-sending intent under EXTRA_INTENT.
        val send = app.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals("hello", send!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun loadUrlAndJumpAllHttp() {
        bridge.loadUrl("https://site.example/next")
        // The load is visible only after idle() drains the main looper.
        idle()
        assertEquals("https://site.example/next", shadowOf(webView).lastLoadedUrl)

        bridge.startJumpAllHttp("https://site.example")
        idle()
        // With the prefix set, an outside http(s) URL is handed out and started, while URLs under
        // the prefix and file URLs stay.
        assertTrue(navigate("https://other.example/"))
        assertEquals("https://other.example/", app.nextStartedActivity.dataString)
        assertFalse(navigate("https://site.example/inner"))
        assertFalse(navigate("file:///android_asset/x.html"))

        // An empty prefix sends every http(s) URL out, even one under the former prefix.
        bridge.startJumpAllHttp("")
        idle()
        assertTrue(navigate("https://site.example/inner"))
        bridge.stopJumpAllHttp("")
        // Once stopped, redirection is off and every navigation stays.
        idle()
        assertFalse(navigate("https://other.example/"))
    }

    @Test
    fun clipboard() {
        // A fresh clipboard has no clip, so the empty-string fallback applies.
        assertEquals("", bridge.getClipBoard())
        bridge.setClipBoard("copied")
        assertEquals("copied", bridge.getClipBoard())
    }

    @Test
    fun storage() {
        assertTrue(bridge.setStorage("token", "t1"))
        assertEquals("t1", bridge.getStorage("token"))
        // The one-argument call removes the key, which then reads back as an empty string.
        assertTrue(bridge.setStorage("token"))
        assertEquals("", bridge.getStorage("token"))
    }

    @Test
    fun orientationAndSystemBars() {
        bridge.SetOrientation("landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        bridge.SetOrientation("upside")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)

        val res = activity.resources
        // Expected sizes come from the same platform dimen lookup, so they match whatever the
        // resources hold.
        val dimen = { name: String -> res.getDimensionPixelSize(res.getIdentifier(name, "dimen", "android")) }
        assertEquals(dimen("status_bar_height"), bridge.GetSystemBarInfo("top"))
        assertEquals(dimen("navigation_bar_height"), bridge.GetSystemBarInfo("bottom"))
        assertEquals(0, bridge.GetSystemBarInfo("left"))

        val hidden = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        bridge.SetSystemBar("hide")
        // The mask is needed because "hide" also sets IMMERSIVE_STICKY; "show" clears both bits.
        assertEquals(hidden, activity.window.decorView.systemUiVisibility and hidden)
        bridge.SetSystemBar("show")
        assertEquals(0, activity.window.decorView.systemUiVisibility and hidden)
    }

    @Test
    fun updateApkDownloadsThenInstalls() {
        bridge.updateAPK("https://site.example/files/app.apk")
        // The test takes the first enqueued download's id to be 0.
        val id = 0L
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(id))
        assertEquals("https://site.example/files/app.apk", request.uri.toString())
        assertTrue(request.destination.path!!.endsWith("/Download/app.apk"))
        request.status = DownloadManager.STATUS_SUCCESSFUL

        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // A completion for another id must start nothing and must leave the receiver registered
        // for the real one. The same intent is reused with its id extra replaced.
        activity.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1))
        idle()
        assertNull(app.nextStartedActivity)
        activity.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
        val install = app.nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets the download's content URI, the APK type and a read grant.
        assertEquals("content://downloads/all_downloads/$id", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
