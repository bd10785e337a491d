/*
 * Root composable that wraps the main navigation in the app theme.
 */
package ir.velbebex.tracker

import androidx.compose.runtime.Composable
import ir.velbebex.tracker.ui.theme.VelbebexTrackerTheme

@Composable
fun App() {
    VelbebexTrackerTheme {
        MainNavigation()
    }
}
