// Stand-in for the WebView engine's part of WebChromeClient.FileChooserParams.parseResult, which
// the host here (Robolectric) lacks: a Robolectric shadow of that one static method, doing the parse
// from the picker's result code and returned Intent. Registered in robolectric.properties.
package com.example.myapplication.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /** RESULT_OK gives the Intent's data Uri, or else its clip data's Uris; anything else null. */
        @Implementation
        @JvmStatic
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            data.data?.let { return arrayOf(it) }
            val clip = data.clipData ?: return null
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}
