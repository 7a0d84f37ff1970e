/*
 * Robolectric tests of MainActivity, a Compose screen that hosts one WebView. Each test first
 * calls start, which launches the activity and stores the controller and the single WebView in
 * lateinit fields, so every helper that reads activity, client, chrome or url needs start to have
 * run. The tests then call the WebView's client and chrome-client callbacks directly through its
 * Robolectric shadow and move the main looper's clock with idle. They check the outcome in the
 * shadow's last loaded URL and in the Compose semantics tree: visible texts, the number of logo
 * nodes and the progress value.
 */
package com.example.myapplication

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSslErrorHandler
import org.robolectric.shadows.ShadowToast
import java.time.Duration

private const val HOME = "https://app.example"
/**
 * Payment links whose redirect is missing or refused are expected to load this address.
 */
private const val INVOICES = "https://app.example/invoices"
/**
 * The error screen counts as shown only when both of these exact texts are found among the
 * semantics Text values.
 */
private const val ERROR = "خطا در اتصال، دوباره تلاش کنید"
private const val RETRY = "تلاش مجدد"
/**
 * The WebView's userAgentString must equal this exactly, and the download test passes it as the
 * user agent.
 */
private const val UA =
    "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each call to start replaces the controller, so activity always points at the most recently
     * launched instance.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private lateinit var wv: WebView
    /**
     * These are getters, read again on every use, so they follow the current WebView and its
     * latest loadUrl.
     */
    private val client get() = shadowOf(wv).webViewClient
    private val chrome get() = shadowOf(wv).webChromeClient
    private val url get() = shadowOf(wv).lastLoadedUrl

    /**
     * The default intent imitates a launcher start. setup() takes the activity through create,
     * start and resume, and idle lets Compose finish its work before the view tree is searched.
     * single() fails the test unless there is exactly one WebView.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        wv = views(activity.window.decorView).filterIsInstance<WebView>().single()
    }

    /**
     * idleFor moves the main looper's clock forward by ms and runs every task due by then, which
     * is what lets the delayed splash and loading changes happen.
     */
    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // Compose's main dispatcher outlives the test: a task of it that Robolectric drops at the reset
    // would stop it for every later test, so it runs now.
    @After
    fun drain() = shadowOf(Looper.getMainLooper()).idle()

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))
    private fun payment(redirect: String) = view("myapp://payment?redirect=" + Uri.encode(redirect))

    /**
     * Pre-order depth-first walk: the view itself, then each child's subtree in index order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * The unmerged tree is used so that Text and ContentDescription stay on the nodes that set
     * them and are not merged into their parents.
     */
    private fun nodes(screen: Activity = activity): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return views(screen.window.decorView).filterIsInstance<ViewRootForTest>()
            .flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun texts() = nodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
    /**
     * Each layer that draws the logo adds one node with the description exactly ["logo"], so the
     * count tells which layers are visible.
     */
    private fun logos() = nodes().count { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("logo") }
    /**
     * Gives the current value of the first progress bar found, or null when no node has a range.
     */
    private fun progress() = nodes().firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }?.current

    /**
     * Minimal request: only the URL and the main-frame flag vary, and these two are what the error
     * and link handling look at.
     */
    private fun request(u: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun assertErrorShown(shown: Boolean) {
        assertEquals(shown, texts().containsAll(listOf(ERROR, RETRY)))
    }

    @Test
    fun startShowsTheSplashOverTheSite() {
        start()
        // The hex literal is a Long in Kotlin because it is above Int.MAX_VALUE, so toInt turns it
        // into the signed ARGB Int that statusBarColor returns.
        assertEquals(0xFF05595B.toInt(), activity.window.statusBarColor)
        assertEquals(HOME, url)
        assertTrue(wv.settings.javaScriptEnabled && wv.settings.domStorageEnabled)
        assertEquals(UA, wv.settings.userAgentString)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals(1, logos())
    }

    @Test
    fun pageLoadingDrivesTheLoadingLayerProgressAndSplash() {
        start()
        client.onPageStarted(wv, HOME, null); idle()
        assertEquals(2, logos()) // the loading layer, under the splash
        // 79 and 80 fix the threshold. At 79 the progress reads 0.79 and both logo layers remain;
        // at 80 one of them goes.
        chrome.onProgressChanged(wv, 79); idle()
        assertEquals(0.79f, progress()!!, 0.001f)
        assertEquals(2, logos())
        chrome.onProgressChanged(wv, 80); idle()
        assertEquals(1, logos())
        client.onPageStarted(wv, "$HOME/next", null); idle()
        // A new page start reports no progress range until onProgressChanged is called again, and
        // both logo nodes are expected back.
        assertNull(progress())
        assertEquals(2, logos())
        client.onPageFinished(wv, "$HOME/next"); idle(300)
        assertNull(progress())
        assertEquals(1, logos()) // the splash stays for 600 ms
        // The default one-second idle moves the clock past the 600 ms, after which no logo node
        // remains.
        idle()
        assertEquals(0, logos())
    }

    @Test
    fun mainFrameAndSslErrorsShowTheErrorScreen() {
        // Each lambda raises one kind of main-frame failure. The loop restarts the activity for
        // every case, so no state carries over from the case before.
        val failures = listOf<(WebViewClient) -> Unit>(
            { it.onReceivedError(wv, request(HOME), null) },
            { it.onReceivedHttpError(wv, request(HOME), null) },
            {
                // newInstanceOf builds an SslErrorHandler through Robolectric without calling its
                // constructor. The test then requires the activity to cancel the handler rather
                // than proceed.
                val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
                it.onReceivedSslError(wv, handler, null)
                assertTrue(Shadow.extract<ShadowSslErrorHandler>(handler).wasCancelCalled())
            },
        )
        for (fail in failures) {
            start()
            fail(client); idle()
            // On a failure the page is replaced by about:blank while the Compose error screen
            // shows over it.
            assertEquals("about:blank", url)
            assertErrorShown(true)
            // the blank page's own callbacks leave the error screen in place
            client.onPageStarted(wv, "about:blank", null)
            client.onPageFinished(wv, "about:blank"); idle()
            assertErrorShown(true)
        }
    }

    @Test
    fun subResourceErrorsAreIgnored() {
        start()
        // Both requests are marked as not for the main frame, so the address stays HOME and no
        // error texts appear.
        client.onReceivedError(wv, request("$HOME/a.js", mainFrame = false), null)
        client.onReceivedHttpError(wv, request("$HOME/a.png", mainFrame = false), null); idle()
        assertEquals(HOME, url)
        assertErrorShown(false)
    }

    @Test
    fun retryButtonAndPullToRefreshReload() {
        start()
        val swipe = views(activity.window.decorView).filterIsInstance<SwipeRefreshLayout>().single()
        // The listener that the activity registered is read by reflection from the private
        // mListener field. Calling onRefresh on it imitates a pull without a touch gesture.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        val retries = listOf(
            { nodes().single { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!() },
            { refresh.onRefresh() },
        )
        // Both retries run in the same activity. Each round forces a main-frame error first, then
        // expects a reload of HOME, no error texts, the loading layer again and the swipe layout
        // still refreshing.
        for (retry in retries) {
            client.onReceivedError(wv, request(HOME), null); idle()
            assertErrorShown(true)
            retry(); idle()
            assertEquals(HOME, url)
            assertErrorShown(false)
            assertEquals(2, logos()) // loading shown again
            assertTrue(swipe.isRefreshing)
        }
    }

    @Test
    fun paymentLinkLoadsItsRedirectColdAndRunning() {
        val link = payment("https://app.example/x")
        start(link)
        // resolve checks that the manifest sends this link to MainActivity, and a cold start with
        // it loads the redirect directly.
        assertEquals(MainActivity::class.java.name, resolve(link))
        assertEquals("https://app.example/x", url)
        // When the activity is already running, a redirect to another host falls back to INVOICES.
        controller.newIntent(payment("https://evil.example/x")); idle()
        assertEquals(INVOICES, url)
    }

    @Test
    fun onlyAppSiteRedirectsAreLoaded() {
        start()
        // Expected results: the host matches without regard to case and plain http is accepted.
        // User info, a backslash before @, a subdomain or a non-http scheme each fall back to
        // INVOICES.
        val cases = mapOf(
            "https://APP.Example/a" to "https://APP.Example/a",
            "http://app.example/b?c=1" to "http://app.example/b?c=1",
            "https://user@app.example/" to INVOICES,
            "https://app.example\\@evil.example/" to INVOICES,
            "https://sub.app.example/" to INVOICES,
            "javascript://app.example/%0aalert(1)" to INVOICES,
        )
        for ((redirect, expected) in cases) {
            // Resetting to about:blank before each case keeps a case from passing on the previous
            // case's address.
            wv.loadUrl("about:blank")
            controller.newIntent(payment(redirect)); idle()
            // The first argument is the failure message, so a failure names the redirect that was
            // tested.
            assertEquals(redirect, expected, url)
        }
        wv.loadUrl("about:blank")
        // A payment link with no redirect parameter also loads INVOICES.
        controller.newIntent(view("myapp://payment")); idle()
        assertEquals(INVOICES, url)
    }

    @Test
    fun paymentResultLinkLoadsColdAndRunning() {
        val result = "https://app.example/PaymentResult?id=1"
        start(view(result))
        assertEquals(MainActivity::class.java.name, resolve(view(result)))
        assertEquals(result, url)
        // A second result id shows that newIntent loads the new address in the running activity.
        controller.newIntent(view("https://app.example/PaymentResult?id=2")); idle()
        assertEquals("https://app.example/PaymentResult?id=2", url)
    }

    /**
     * Returns the class name of the activity that the package manager picks for the intent, or
     * null if none matches.
     */
    private fun resolve(intent: Intent) =
        activity.packageManager.resolveActivity(intent, 0)?.activityInfo?.name

    @Test
    fun backGoesBackThenTwoPressesWithinTwoSecondsExit() {
        start()
        // With two history entries the first back press must call goBack and show no toast.
        shadowOf(wv).pushEntryToHistory(HOME)
        shadowOf(wv).pushEntryToHistory("$HOME/a")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        assertEquals(0, ShadowToast.shownToastCount())
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("برای خروج دوباره بزنید", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Sleeping 2.1 s goes past the two-second window, so this press counts as a first press
        // again and shows a second toast. idle cannot move the real clock that the app reads.
        Thread.sleep(2100) // the app reads the real clock
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
        // This press comes within the window after the previous toast, so the activity finishes.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksForOtherAppsLeaveTheWebView() {
        start()
        val out = listOf(
            "intent://scan/#Intent;scheme=zxing;end", "MARKET://details?id=x", "tel:123", "mailto:a@b.example",
            "https://storefront.example/sep/pay", "https://pay.storefront.example/OnlinePG",
            "https://www.zarinpal.com/pg/1", "https://bank.shaparak.ir/x",
        )
        // For each of these links shouldOverrideUrlLoading returns true and starts an ACTION_VIEW
        // intent whose data is the same URL.
        for (u in out) {
            assertTrue(u, client.shouldOverrideUrlLoading(wv, request(u)))
            val sent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(u, sent.dataString)
        }
        // Pages of the app's site, and pages on the other host's paths outside the handled ones,
        // stay in the WebView: false, and nothing is started.
        for (u in listOf("$HOME/page", "https://storefront.example/shop")) {
            assertFalse(u, client.shouldOverrideUrlLoading(wv, request(u)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        // With checkActivities(true) Robolectric makes startActivity throw when no activity
        // matches. The override must still return true, so the activity handles the failure
        // itself.
        shadowOf(activity.application).checkActivities(true) // no app takes the link
        assertTrue(client.shouldOverrideUrlLoading(wv, request("tel:1")))
    }

    @Test
    fun downloadsGoToDownloadManagerElseToAnotherApp() {
        start()
        val listener = shadowOf(wv).downloadListener
        // The file name comes from the Content-Disposition header. The request must carry the user
        // agent as its only header, keep the MIME type and save under Download/r.pdf.
        listener.onDownloadStart("$HOME/files/r.pdf", UA, "attachment; filename=\"r.pdf\"", "application/pdf", 10)
        val request = shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals(listOf("User-Agent" to UA), shadowOf(request).requestHeaders.map { it.first to it.second })
        assertEquals("application/pdf", shadowOf(request).mimeType)
        assertTrue(shadowOf(request).destination.toString().endsWith("/Download/r.pdf"))
        // A blob: address does not go to DownloadManager; it is passed to another app through a
        // VIEW intent.
        listener.onDownloadStart("blob:$HOME/1", UA, null, "image/png", 0)
        assertEquals("blob:$HOME/1", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun fileUploadAnswersEachCallbackOnce() {
        start()
        val answers = mutableListOf<Pair<String, List<Uri>?>>()
        fun callback(name: String) = ValueCallback<Array<Uri>> { answers += name to it?.toList() }
        fun pick(resultCode: Int, data: Intent?) {
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, resultCode, data); idle()
        }
        // Opening a second chooser answers the first callback with null right away, so every
        // callback gets exactly one answer.
        assertTrue(chrome.onShowFileChooser(wv, callback("first"), null))
        assertTrue(chrome.onShowFileChooser(wv, callback("second"), null))
        assertEquals(listOf("first" to null), answers)
        // This discards the first picker's intent, so the next pick reads the second one.
        shadowOf(activity).nextStartedActivityForResult // the first picker, never answered
        val file = Uri.parse("content://files/1")
        // The result is parsed by ShadowFileChooserParams: RESULT_OK with a data Uri gives
        // "second" that file, and the cancel below gives "third" null.
        pick(Activity.RESULT_OK, Intent().setData(file))
        chrome.onShowFileChooser(wv, callback("third"), null)
        pick(Activity.RESULT_CANCELED, null)
        assertEquals(listOf("first" to null, "second" to listOf(file), "third" to null), answers)
    }

    /**
     * A fake request that records the last grant or deny in answer. null means no answer has been
     * given yet.
     */
    private class Request(vararg val asked: String) : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse(HOME)
        override fun getResources() = asked
        override fun grant(resources: Array<out String>?) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun cameraAndMicrophoneAreAskedForThenGrantedOrDenied() {
        start()
        val media = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // Without held permissions nothing is answered until the runtime-permission prompt
        // returns. One denied result leads to deny; only both granted leads to grant.
        for ((grants, answer) in listOf(
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED) to "denied",
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED) to "granted",
        )) {
            val request = Request(*media)
            chrome.onPermissionRequest(request)
            assertNull(request.answer)
            val prompt = shadowOf(activity).nextStartedActivityForResult.intent
            // The prompt must ask for CAMERA and RECORD_AUDIO for the video and audio capture
            // resources, in that order.
            val names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), names.toList())
            shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants))
            assertEquals(answer, request.answer)
        }
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Once both permissions are held, requests are granted at once with no prompt. This
        // includes a request for only the protected-media resource.
        for (held in listOf(Request(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), Request(*media))) {
            chrome.onPermissionRequest(held)
            assertEquals("granted", held.answer)
        }
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun newWindowOpensInTheSameWebView() {
        start()
        // onCreateWindow must return true and put the same WebView into the transport, so a new
        // window's page loads in the existing view.
        val transport = wv.WebViewTransport()
        assertTrue(chrome.onCreateWindow(wv, false, true, Message.obtain(Handler(Looper.getMainLooper()), 1, transport)))
        assertSame(wv, transport.webView)
    }

    @Test
    fun reusableComposablesRenderAsAnimatedVisibilityAndRowContent() {
        // The spinner animates for ever: frames then only come as the clock moves on.
        ShadowChoreographer.setPaused(true)
        // The app's three composables are rendered in a plain ComponentActivity, outside
        // MainActivity. The 100 ms idle is enough for their first frames.
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        screen.setContent {
            Column {
                AnimatedVisibility(visible = true) { overlayWithProgress() }
                Row { retryButtonText() }
                AnimatedVisibility(visible = true) { splashOverlayAnimated() }
            }
        }
        idle(100)
        val configs = nodes(screen).map { it.config }
        assertTrue(configs.any { it.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate })
        // RETRY must be the only text among all three composables.
        assertEquals(listOf(RETRY), configs.mapNotNull { it.getOrNull(SemanticsProperties.Text) }.flatten().map { it.text })
        assertTrue(configs.any { it.getOrNull(SemanticsProperties.ContentDescription) == listOf("logo") })
    }
}
