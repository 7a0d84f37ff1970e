/*
 * Composable scope extensions for the screens in MainActivity. They provide a dimmed full-screen
 * overlay with a centered spinner, a retry label in the app font, and a wrapper that shows
 * SplashOverlay inside an AnimatedVisibility block.
 */
package com.example.myapplication

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.example.myapplication.ui.theme.appFont

@Composable
fun AnimatedVisibilityScope.overlayWithProgress() {
    // Black at 30% alpha dims the content underneath while leaving it visible.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = .3f)),
        contentAlignment = Alignment.Center
    ) { CircularProgressIndicator(color = Color(0xFF05595B)) }
}

@Composable
fun RowScope.retryButtonText() {
    Text("تلاش مجدد", fontFamily = appFont)
}

@Composable
fun AnimatedVisibilityScope.splashOverlayAnimated() {
    SplashOverlay()
}
