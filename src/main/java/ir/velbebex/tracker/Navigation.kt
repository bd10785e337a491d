/*
 * Sets up screen navigation: a Navigation 3 back stack starts with Main, and NavDisplay shows the
 * top key through the entry provider. MainScreen pushes keys onto the stack, and back presses pop
 * them.
 */
package ir.velbebex.tracker

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import ir.velbebex.tracker.ui.main.MainScreen
import kotlinx.serialization.Serializable

// کلید تنها صفحه برنامه
@Serializable
data object Main : NavKey

@Composable
fun MainNavigation() {
    // Because keys are @Serializable, the remembered stack survives recomposition and can be
    // restored from saved state.
    val backStack = rememberNavBackStack(Main)
    NavDisplay(
        backStack = backStack,
        onBack = { backStack.removeLastOrNull() },
        entryProvider = entryProvider {
            entry<Main> {
                MainScreen (
                    onNavigateTo = { navKey: NavKey -> backStack.add(navKey) },
                )
            }
        }
    )
}
