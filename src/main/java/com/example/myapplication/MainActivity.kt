package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    private var pendingRedirectUrl: String? = null
    private var webViewRef: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 🧠 رنگ نوار وضعیت مطابق تم
        window.statusBarColor = Color.parseColor("#05595B")

        // On first launch webViewRef is still null, so any link is only stored.
        handleDeepLink(intent)

        setContent {
            ProWebViewScreen(
                url = "https://app.example",
                onWebViewCreated = { wv ->
                    webViewRef = wv
                    // ▶️ اگر Deep Link قبل از ساخت وب‌ویو آمده بود، هم‌اکنون اعمال کن
                    pendingRedirectUrl?.let { redirect ->
                        wv.loadUrl(redirect)
                        pendingRedirectUrl = null
                    }
                }
            )
        }
    }

    override fun onNewIntent(intent: android.content.Intent?) {
        super.onNewIntent(intent)
        if (intent != null) handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: android.content.Intent) {
        val data = intent.data ?: return
        val uriStr = data.toString()
        // پشتیبانی از هر دو فرمت: myapp://payment یا آدرس PaymentResult مستقیم
        when {
            data.scheme == "myapp" && data.host == "payment" -> {
                // only web addresses of the app's own site may be loaded from an external link
                val redirect = data.getQueryParameter("redirect")
                    ?.takeIf { isAppSiteUrl(it) }
                    ?: "https://app.example/invoices"
                // Before the WebView exists the redirect is kept and loaded from onWebViewCreated;
                // a later link overwrites an earlier pending one.
                webViewRef?.loadUrl(redirect) ?: run {
                    pendingRedirectUrl = redirect
                }
            }
            (data.scheme == "https" || data.scheme == "http") &&
                    data.host.equals("app.example", true) &&
                    data.path.equals("/PaymentResult", true) -> {
                webViewRef?.loadUrl(uriStr) ?: run {
                    pendingRedirectUrl = uriStr
                }
            }
        }
    }

    private fun isAppSiteUrl(url: String): Boolean {
        // Rejected before parsing: browsers and WebView read '\' as '/' in http(s) URLs, so
        // Uri.parse could see a different host than the one loaded.
        if (url.contains('\\')) return false
        val target = Uri.parse(url)
        // Credentials such as "user@" are refused too; the host must equal app.example, ignoring
        // case, so subdomains fail.
        return (target.scheme.equals("https", true) || target.scheme.equals("http", true)) &&
                target.userInfo == null &&
                target.host.equals("app.example", true)
    }

    private val defaultResultUrl = "https://app.example/PaymentResult"
}
