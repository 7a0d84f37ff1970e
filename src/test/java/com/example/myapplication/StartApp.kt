/*
 * Launches MainActivity under Robolectric, lets it run for one simulated second, and then reads
 * the WebView's address and a drawn image of the window.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start in its host: `mvn -q test -Dtest=StartApp [-Dlink=myapp://payment?redirect=...]`.
 * Launches MainActivity from the launcher intent (or a VIEW intent for the link), prints the address
 * the WebView ended on and writes target/screen.png. Not part of the test run; asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val link = System.getProperty("link")
        // A missing or empty link property gives the launcher intent.
        val intent = if (link.isNullOrEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // One second of looper time lets the first load and the Compose layout settle before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Returns the first WebView found depth-first, or null if the tree has none.
        fun find(v: View): WebView? = v as? WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val view = activity.window.decorView
        println("WebView address: " + shadowOf(find(view)).lastLoadedUrl)
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw produce
        // real pixels rather than a blank image.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.png")
    }
}
