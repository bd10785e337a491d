/*
 * Defines the app's colour constants: a brand palette, core UI tokens, and the light and dark role
 * colours that Theme.kt feeds into Material colour schemes.
 */
package ir.velbebex.tracker.ui.theme

import androidx.compose.ui.graphics.Color

// ------------------------------------------------------------------ Brand palette
val VelbebexNavy = Color(0xFF0F172A)
val VelbebexNavyDark = Color(0xFF0A0F1D)
val VelbebexNavySurface = Color(0xFF1E293B)
val VelbebexBlue = Color(0xFF0284C7)
val VelbebexBlueLight = Color(0xFF38BDF8)
val VelbebexGold = Color(0xFFF59E0B)
val VelbebexGreen = Color(0xFF10B981)
val VelbebexRed = Color(0xFFEF4444)

// ------------------------------------------------------------------ Core UI tokens
val VelbebexBackground = Color(0xFFF8FAFC)
val VelbebexCardBg = Color(0xFFFFFFFF)
val VelbebexBorder = Color(0xFFE2E8F0)
/**
 * This is the same value as VelbebexNavy.
 */
val VelbebexTextPrimary = Color(0xFF0F172A)
val VelbebexTextSecondary = Color(0xFF64748B)

// ------------------------------------------------------------------ Colour scheme roles
val primaryLight = VelbebexBlue
val primaryContainerLight = Color(0xFFE0F2FE)
val secondaryLight = VelbebexGold
val tertiaryLight = VelbebexGreen

/**
 * Dark primary uses the lighter blue, and its container reuses the navy surface.
 */
val primaryDark = VelbebexBlueLight
val primaryContainerDark = VelbebexNavySurface
val secondaryDark = VelbebexGold
val tertiaryDark = VelbebexGreen
