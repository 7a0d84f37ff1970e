package com.example.myapplication.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

import com.example.myapplication.R

// The app's font for its Persian texts (res/font/app_font.ttf).
val appFont = FontFamily(Font(R.font.app_font))
