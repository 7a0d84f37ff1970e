/*
 * Hosts one web app in a WebView inside a pull-to-refresh layout, with Compose layers for load
 * progress, errors and a splash. MainActivity only routes incoming links. It accepts a
 * custom-scheme payment link or a payment-result web address and loads it into the WebView, or
 * keeps it until ProWebViewScreen hands the WebView back through onWebViewReady. ProWebViewScreen
 * keeps progress, error and overlay flags in Compose state, the WebView and Chrome clients write
 * those flags from their callbacks, and the Compose tree reads them to decide which layer covers
 * the page. File picks and camera or microphone grants go from the page through activity-result
 * launchers and are answered through callbacks held in state.
 */
package com.example.myapplication

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewFeature

import com.example.myapplication.ui.theme.appFont

/**
 * Holds the WebView reference and any link that arrived before the WebView existed. Both are plain
 * fields and are not saved across Activity recreation.
 */
class MainActivity : ComponentActivity() {
    /**
     * Set only by handleDeepLink while webViewRef is still null, and cleared once onWebViewReady
     * has loaded it.
     */
    private var pendingRedirectUrl: String? = null
    /**
     * Assigned from onWebViewReady and stays null until the Compose factory has built the WebView.
     */
    private var webViewRef: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 🧠 رنگ نوار وضعیت مطابق تم
        window.statusBarColor = android.graphics.Color.parseColor("#05595B")

        // This runs before setContent, so on a cold start webViewRef is still null and any link is
        // only stored in pendingRedirectUrl.
        handleDeepLink(intent)

        setContent {
            // The WebView is created later, inside the AndroidView factory. onWebViewReady is the
            // only hook that links it back to this Activity.
            ProWebViewScreen(
                url = "https://app.example",
                onWebViewReady = { wv ->
                    webViewRef = wv
                    // ▶️ اگر Deep Link قبل از ساخت وب‌ویو آمده بود، هم‌اکنون اعمال کن
                    pendingRedirectUrl?.let { redirect ->
                        wv.loadUrl(redirect)
                        // Cleared after loading so the stored link is applied once.
                        pendingRedirectUrl = null
                    }
                }
            )
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // With the Activity already running, webViewRef is normally set and the link loads at
        // once. A null intent is ignored.
        if (intent != null) handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent) {
        val data = intent.data ?: return
        val uriStr = data.toString()
        // پشتیبانی از هر دو فرمت: myapp://payment یا آدرس PaymentResult مستقیم
        when {
            // Scheme and host are compared here with case, unlike the web branch below, which
            // ignores case for host and path.
            data.scheme == "myapp" && data.host == "payment" -> {
                // only web addresses of the app's own site may be loaded from an external link
                val redirect = data.getQueryParameter("redirect")
                    ?.takeIf { isAppSiteUrl(it) }
                    ?: "https://app.example/invoices"
                // Before the WebView exists the redirect is kept and loaded from onWebViewReady;
                // a later link overwrites an earlier pending one.
                webViewRef?.loadUrl(redirect) ?: run {
                    pendingRedirectUrl = redirect
                }
            }
            (data.scheme == "https" || data.scheme == "http") &&
                    data.host.equals("app.example", true) &&
                    data.path.equals("/PaymentResult", true) -> {
                // The whole original string is loaded, so query parameters added by the payment
                // site reach the page.
                webViewRef?.loadUrl(uriStr) ?: run {
                    pendingRedirectUrl = uriStr
                }
            }
        }
    }

    private fun isAppSiteUrl(url: String): Boolean {
        // Any string containing a backslash is rejected before Uri.parse sees it.
        if (url.contains('\\')) return false
        val target = Uri.parse(url)
        return (target.scheme.equals("https", true) || target.scheme.equals("http", true)) &&
                target.userInfo == null &&
                target.host.equals("app.example", true)
    }

    private val defaultResultUrl = "https://app.example/PaymentResult"
}

/**
 * Builds the WebView once inside AndroidView and lets its clients drive Compose state. Inside the
 * outer Box the layers are drawn in this order: page, loading overlay, error screen, splash. A
 * later layer covers an earlier one when both are visible.
 */
@Composable
fun ProWebViewScreen(
    url: String,
    onWebViewReady: (WebView) -> Unit
)
 {
    val context = LocalContext.current
    // Null when the context is not an Activity. Back-press exit is then skipped and web permission
    // requests are denied.
    val activity = context as? Activity

    // Both hold Android views created in the factory. retry, BackHandler and the clients reach the
    // views through these holders.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var refresher by remember { mutableStateOf<SwipeRefreshLayout?>(null) }

    // Ranges from 0 to 100 as reported by the Chrome client. The top bar shows only for values 1
    // to 99.
    var progress by remember { mutableStateOf(0) }
    var hasError by remember { mutableStateOf(false) }
    // Starts true and is set false only 600 ms after a page finishes, so the splash covers the
    // first load.
    val showSplash = remember { mutableStateOf(true) }
     // Drives the centered loading layer, which stays hidden whenever hasError is true, whatever
     // this flag holds.
     val isOverlayVisible = remember { mutableStateOf(false) }
     // Marks that the next about:blank load comes from showConnectionError, so the page callbacks
     // leave the error state in place for it.
     var loadingBlankForError by remember { mutableStateOf(false) }

    // Time of the last back press that showed the exit toast. A value of 0 means none yet.
    val lastBackPressTime = remember { mutableLongStateOf(0L) }

     // ✅ فایل‌ها و مجوزها
     val filePathCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
     // The WebView's waiting camera or microphone request, answered in permissionLauncher's
     // result.
     val pendingPermissionRequest = remember { mutableStateOf<PermissionRequest?>(null) }

     // ✅ هندلر بازگشت
     BackHandler {
         // Web history is used first. The two-press exit applies only when the WebView cannot go
         // back. Example: presses at 0 and 1500 ms finish the Activity. Presses at 0 and 2500 ms
         // only show the toast again and restart the 2000 ms window.
         val wv = webView
         if (wv != null && wv.canGoBack()) {
             wv.goBack()
         } else {
             val now = System.currentTimeMillis()
             if (now - lastBackPressTime.longValue < 2000) {
                 if (activity != null) {
                     activity.finish()
                 }
             } else {
                 lastBackPressTime.longValue = now
                 Toast.makeText(context, "برای خروج دوباره بزنید", Toast.LENGTH_SHORT).show()
             }
         }
     }

     // --- توابع کمکی —

     /** نمایش وضعیت خطا + بازگردانی حالت لودینگ و متوقف کردن اسپینر */
     fun showConnectionError(view: WebView?) {
         // The flag is set before loading about:blank so that onPageStarted and onPageFinished for
         // the blank page see it and do not clear hasError.
         loadingBlankForError = true   // صفحه خالی به خاطر خطا بارگذاری می‌شود
         view?.stopLoading()           // اطمینان از توقف
         view?.loadUrl("about:blank")  // پاکسازی
         hasError = true               // نمایش صفحه خطا
         isOverlayVisible.value = false
         refresher?.isRefreshing = false // متوقف کردن اسپینر (دایره چرخان)
     }

     /** رفرش یکپارچه: پنهان‌کردن خطا، نمایش لودینگ، روشن‌کردن اسپینر و دوباره‌لود */
     fun retry() {
         // Flags are reset before loadUrl so onPageStarted for the real page runs its normal path.
         // This always reloads the initial url, not the page that failed.
         hasError = false               // بازگردانی UI به حالت اصلی
         loadingBlankForError = false   // بازگردانی حالت عادی
         isOverlayVisible.value = true  // نمایش لودینگ وسط‌چین
         refresher?.isRefreshing = true // روشن کردن اسپینر رفرش
         webView?.loadUrl(url)          // بارگذاری مجدد URL
     }

     // ✅ لانچر انتخاب فایل (Select)
     val fileChooserLauncher = rememberLauncherForActivityResult(
         ActivityResultContracts.StartActivityForResult()
     ) { result ->
         val cb = filePathCallback.value ?: return@rememberLauncherForActivityResult
         // parseResult gives null when the pick is cancelled. That null is still passed on, so the
         // page's file input gets an answer.
         val uris = WebChromeClient.FileChooserParams.parseResult(
             result.resultCode,
             result.data
         )
         cb.onReceiveValue(uris)
         // Cleared so this callback is not answered a second time.
         filePathCallback.value = null
     }
     // ✅ لانچر پرمیشن‌ها (Select)
     val permissionLauncher = rememberLauncherForActivityResult(
         ActivityResultContracts.RequestMultiplePermissions()
     ) { result ->
         val pr = pendingPermissionRequest.value ?: return@rememberLauncherForActivityResult
         // Taken and cleared before answering, so the request is granted or denied once.
         pendingPermissionRequest.value = null
         // An empty result map counts as granted, because all over no values is true. On grant,
         // every resource of the original request is granted, including ones with no mapped
         // permission.
         val allGranted = result.values.all { it }
         if (allGranted) pr.grant(pr.resources) else pr.deny()
     }

     fun requestWebPermissions(
         perms: Array<String>,
         req: PermissionRequest
     ) {
         // Without an Activity the request is denied at once instead of being left waiting.
         if (activity == null) { req.deny(); return }
         pendingPermissionRequest.value = req
         permissionLauncher.launch(perms)
     }

     // چیدمان کلی
      Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

          // -------- محتوای اصلی (WebView) با Swipe --------
          Box(Modifier.fillMaxSize().systemBarsPadding(), contentAlignment = Alignment.TopStart) {

              // The factory runs once and there is no update block. State changes reach the views
              // only through the holders and listeners set up here.
              AndroidView(
                  factory = { ctx ->

                      // ---------- SwipeRefreshLayout ----------
                      val swipe = SwipeRefreshLayout(ctx)

                      refresher = swipe

                      swipe.setOnRefreshListener {
                          // Pull-to-refresh shares retry, so it also clears an error and reloads
                          // the initial url rather than the current page.
                          retry()
                      }
                      swipe.setOnChildScrollUpCallback { _, _ ->
                          // اگر WebView بالا نرفته، Swipe باید اجازه رفرش بدهد
                          webView?.canScrollVertically(-1) == true
                      }
                      // ---------- WebView ----------
                      val wv = WebView(ctx).apply {
                          // Published to state inside apply so BackHandler and the swipe scroll
                          // check can reach it.
                          webView = this

                          val cm = CookieManager.getInstance()
                          cm.setAcceptCookie(true)
                          // Third-party cookie acceptance is set per WebView, so this call needs
                          // this instance. It runs before the first load.
                          cm.setAcceptThirdPartyCookies(this, true)

                          settings.apply {
                              // Zoom is turned off in every form and text scaling is fixed at 100,
                              // so layout follows the page's own viewport.
                              javaScriptEnabled = true
                              domStorageEnabled = true
                              databaseEnabled = true
                              loadWithOverviewMode = true
                              useWideViewPort = true
                              builtInZoomControls = false
                              displayZoomControls = false
                              setSupportZoom(false)
                              cacheMode = WebSettings.LOAD_DEFAULT
                              mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                              // Media may start playing without a tap.
                              mediaPlaybackRequiresUserGesture = false
                              textZoom = 100
                              userAgentString =
                                  userAgentString.replace("; wv", "")
                                      .replace("Version/4.0", "")
                          }

                          // UA کروم موبایل
                          settings.userAgentString =
                              "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

                          if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
                          }

                          // دانلود
                          setDownloadListener { durl, ua, cd, mime, _ ->
                              try {
                                  // The request is built from the WebView's user agent, the MIME
                                  // type and a guessed file name. Any exception while building or
                                  // enqueuing falls back to handing the URL to another app. If
                                  // that also fails, the download is dropped without notice.
                                  val request = DownloadManager.Request(durl.toUri()).apply {
                                      addRequestHeader("User-Agent", ua)
                                      setMimeType(mime)
                                      setNotificationVisibility(
                                          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                                      )
                                      setAllowedOverMetered(true)
                                      setAllowedOverRoaming(true)
                                      // Example: a URL ending in report.pdf, with no
                                      // Content-Disposition and type application/pdf, gives
                                      // report.pdf.
                                      val fileName = URLUtil.guessFileName(durl, cd, mime)
                                      setDestinationInExternalPublicDir(
                                          Environment.DIRECTORY_DOWNLOADS,
                                          fileName
                                      )
                                  }
                                  // The system download service performs the transfer outside this
                                  // WebView and posts a notification when it completes.
                                  ctx.getSystemService(DownloadManager::class.java).enqueue(request)
                              } catch (_: Exception) {
                                  try {
                                      ctx.startActivity(Intent(Intent.ACTION_VIEW, durl.toUri()))
                                  } catch (_: Exception) { /* فالبک */ }
                              }
                          }

                          // ---------- کلاینت صفحات ----------
                          webViewClient = object : WebViewClient() {
                              // Returning true stops the WebView from loading the link, and false
                              // lets it load in place. Each outside-app branch ignores a failure
                              // to start an activity but still returns true, so the link is then
                              // not followed at all.
                              override fun shouldOverrideUrlLoading(
                                  v: WebView?,
                                  request: WebResourceRequest?
                              ): Boolean {
                                  val uri = request?.url ?: return false
                                  val u = uri.toString()

                                  if (u.startsWith("intent://", true) ||
                                      u.startsWith("market://", true) ||
                                      u.startsWith("tel:", true) ||
                                      u.startsWith("mailto:", true)
                                  ) {
                                      try {
                                          v?.context?.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                      } catch (_: Exception) { }
                                      return true
                                  }

                                  // درگاه‌ها → باز کردن در مرورگر خارجی
                                  if (u.contains("storefront.example", true) &&
                                      (u.contains("sep", true) || u.contains("OnlinePG", true))
                                  ) {
                                      // Matching is by substring anywhere in the URL, query
                                      // included. A link to the matched host whose text contains
                                      // sep or OnlinePG anywhere leaves the app.
                                      try {
                                          v?.context?.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                      } catch (_: Exception) { }
                                      return true
                                  }
                                  // Two more payment hosts are sent to an outside app the same
                                  // way, again by substring match.
                                  if (u.contains("zarinpal.com", true) ||
                                      u.contains("shaparak.ir", true)
                                  ) {
                                      try {
                                          v?.context?.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                      } catch (_: Exception) { }
                                      return true
                                  }
                                  // Every other link, including other sites, loads inside this
                                  // WebView.
                                  return false
                              }

                              // The blank page loaded by showConnectionError returns early so the
                              // error screen stays. Any other start clears both error flags,
                              // resets progress and shows the loading overlay.
                              override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

                                  if (loadingBlankForError && url == "about:blank") {
                                      return
                                  }

                                  loadingBlankForError = false
                                  hasError = false

                                  progress = 0
                                  isOverlayVisible.value = true
                              }

                              override fun onPageFinished(view: WebView?, u: String?) {
                                  // For the error's blank page only the overlay and refresh
                                  // spinner are stopped. Progress and the splash flag are left as
                                  // they were.
                                  if (loadingBlankForError && u == "about:blank") {
                                      isOverlayVisible.value = false
                                      refresher?.isRefreshing = false
                                      return
                                  }

                                  progress = 100
                                  isOverlayVisible.value = false
                                  refresher?.isRefreshing = false
                                  // The splash is hidden through the view's message queue 600 ms
                                  // after the first page finishes. Later pages set the flag false
                                  // again with no visible effect.
                                  view?.postDelayed({ showSplash.value = false }, 600)
                              }

                              override fun onReceivedError(
                                  view: WebView?,
                                  request: WebResourceRequest?,
                                  error: WebResourceError?
                              ) {
                                  // Failures of subresources such as images are ignored. Only a
                                  // failed main document switches to the error screen.
                                  if (request?.isForMainFrame == true) showConnectionError(view)
                              }

                              override fun onReceivedHttpError(
                                  view: WebView?,
                                  request: WebResourceRequest?,
                                  errorResponse: WebResourceResponse?
                              ) {
                                  // Any HTTP error status on the main document, such as 404 or
                                  // 500, is handled the same as a network failure.
                                  if (request?.isForMainFrame == true) showConnectionError(view)
                              }

                              override fun onReceivedSslError(
                                  view: WebView?,
                                  handler: SslErrorHandler?,
                                  error: SslError?
                              ) {
                                  // The load is cancelled on every certificate error and never
                                  // allowed to proceed. The error screen is shown whatever frame
                                  // the error came from.
                                  handler?.cancel()
                                  showConnectionError(view)
                              }
                          }

                          // ---------- کلاینت کروم ----------
                          webChromeClient = object : WebChromeClient() {
                              override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                  progress = newProgress
                                  // Example: at 50 the overlay shows, and at 85 it hides while the
                                  // top bar keeps running until 100. While an error is showing,
                                  // this line leaves the overlay flag alone.
                                  if (!hasError) isOverlayVisible.value = newProgress < 80
                                  if (newProgress >= 100) {
                                      isOverlayVisible.value = false

                                      refresher?.isRefreshing = false
                                  }
                              }

                              override fun onShowFileChooser(
                                  web: WebView?,
                                  cb: ValueCallback<Array<Uri>>?,
                                  params: FileChooserParams?
                              ): Boolean {
                                  // اگر قبلی مانده، نالیش کن
                                  filePathCallback.value?.onReceiveValue(null)
                                  // Only one callback is kept. It is answered and cleared by
                                  // fileChooserLauncher's result.
                                  filePathCallback.value = cb

                                  // Uses the page's accept types and options when params is
                                  // present, otherwise any openable file.
                                  val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                                      addCategory(Intent.CATEGORY_OPENABLE)
                                      type = "*/*"
                                  }

                                  // On success the stored callback waits for the launcher result.
                                  // If no app can handle the intent, the callback is cleared and
                                  // false is returned.
                                  return try {
                                      fileChooserLauncher.launch(intent)
                                      true
                                  } catch (_: ActivityNotFoundException) {
                                      filePathCallback.value = null
                                      false
                                  }
                              }

                              override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                                  val transport = (resultMsg?.obj as? WebView.WebViewTransport) ?: return false
                                  transport.webView = view
                                  resultMsg.sendToTarget()
                                  return true
                              }

                              override fun onPermissionRequest(request: PermissionRequest?) {
                                  // Only camera and microphone map to runtime permissions. A
                                  // request for other resources alone is granted outright, and one
                                  // already covered by held permissions is granted without a
                                  // prompt. Example: video plus audio with only CAMERA held asks
                                  // for both CAMERA and RECORD_AUDIO.
                                  val req = request ?: return
                                  val toAsk = mutableListOf<String>()
                                  req.resources.forEach { res ->
                                      when (res) {
                                          PermissionRequest.RESOURCE_VIDEO_CAPTURE -> toAsk += Manifest.permission.CAMERA
                                          PermissionRequest.RESOURCE_AUDIO_CAPTURE -> toAsk += Manifest.permission.RECORD_AUDIO
                                      }
                                  }
                                  if (toAsk.isEmpty()) { req.grant(req.resources); return }

                                  val notGranted = toAsk.any { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
                                  if (!notGranted) { req.grant(req.resources); return }

                                  // Any missing permission leads to a prompt for all the mapped
                                  // permissions, answered in permissionLauncher's callback.
                                  requestWebPermissions(toAsk.toTypedArray(), req)
                              }
                          }

                          // The load comes after both clients are installed, so they see the first
                          // navigation callbacks. The WebView is handed out last: a link kept from a
                          // cold start is loaded after the home page and replaces it.
                          loadUrl(url)
                          onWebViewReady(this)
                      }

                      swipe.addView(
                          wv,
                          ViewGroup.LayoutParams(
                              ViewGroup.LayoutParams.MATCH_PARENT,
                              ViewGroup.LayoutParams.MATCH_PARENT
                          )
                      )

                      swipe
                  },
                  modifier = Modifier.fillMaxSize()
              )

              // پروگرس بار بالا
              val showProgress = !hasError && progress in 1..99
              // Shown only while a load is between 1 and 99 percent and no error is up, so it is
              // hidden at both 0 and 100.
              AnimatedVisibility(visible = showProgress, modifier = Modifier.align(Alignment.TopCenter), enter = fadeIn(), exit = fadeOut()) {
                  // The division gives 0 to 1, and coerceIn clamps any value reported outside 0 to
                  // 100.
                  LinearProgressIndicator(
                      progress = (progress / 100f).coerceIn(0f, 1f),
                      modifier = Modifier.fillMaxWidth().height(3.dp),
                      color = Color(0xFF05595B),
                      trackColor = Color.LightGray.copy(alpha = 0.3f)
                  )
              }
          }

          // -------- لودینگ وسط‌چین --------
          AnimatedVisibility(
              visible = !hasError && isOverlayVisible.value,
              enter = fadeIn(), exit = fadeOut()
          ) {
              // SplashOverlay fills this Box with its own teal background and logo, so the dark
              // backdrop is covered and the loading layer looks like the splash.
              Box(
                  Modifier
                      .fillMaxSize()
                      .background(Color(0xFF18270F)),
                  contentAlignment = Alignment.Center
              ) {

                  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { SplashOverlay() }
              }
          }

          // خطا (فول‌اسکرین)
          AnimatedVisibility(visible = hasError, enter = fadeIn(), exit = fadeOut()) {
              Box(
                  Modifier.fillMaxSize().background(Color(0xFF111111)),
                  contentAlignment = Alignment.Center
              ) {
                  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                      Text("خطا در اتصال، دوباره تلاش کنید", color = Color.White, fontFamily = appFont)
                      Spacer(Modifier.height(12.dp))
                      // Uses the same retry as pull-to-refresh, so it reloads the initial url.
                      Button(
                          onClick = { retry() },
                          colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF05595B), contentColor = Color.White)
                      ) { Text("تلاش مجدد", fontFamily = appFont) }
                  }
              }
          }

          // -------- Splash نهایی --------
          AnimatedVisibility(visible = showSplash.value, enter = fadeIn(), exit = fadeOut()) {
              // Drawn last, so while showSplash is true it covers the page, the loading layer and
              // the error screen.
              Box(Modifier.fillMaxSize().background(Color(0xFF1149DB)), contentAlignment = Alignment.Center) {
                  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { SplashOverlay() }
              }
          }
      }
}

@Composable
fun SplashOverlay() {
    // start becomes true on the first composition, so scale animates from 0.7 to 1 over 900 ms and
    // alpha from 0 to 1 over 700 ms. The animation replays each time this enters composition,
    // because the state is remembered per instance.
    var start by remember { mutableStateOf(false) }

    val scale by animateFloatAsState(
        targetValue = if (start) 1f else 0.7f,
        animationSpec = tween(durationMillis = 900, easing = FastOutSlowInEasing),
        label = ""
    )
    val alpha by animateFloatAsState(
        targetValue = if (start) 1f else 0f,
        animationSpec = tween(durationMillis = 700),
        label = ""
    )

    // Runs once per entry into composition. The Unit key never changes, so recomposition does not
    // restart it.
    LaunchedEffect(Unit) { start = true }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF05595B)),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.Top,horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = "logo",
                modifier = Modifier
                    .size(120.dp)
                    .scale(scale)
                    .alpha(alpha)
            )
        }
    }
}
