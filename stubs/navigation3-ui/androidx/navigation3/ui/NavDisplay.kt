// A stand-in for navigation3-ui's NavDisplay, written for this project (navigation3-ui is not served by the registry).
package androidx.navigation3.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.navigation3.runtime.NavEntry

/**
 * Shows the entry for the last key of [backStack]; system back calls [onBack] while the stack
 * holds more than one key. No scenes, transitions or entry decorators.
 */
@Composable
fun <T : Any> NavDisplay(
    backStack: List<T>,
    onBack: () -> Unit,
    entryProvider: (key: T) -> NavEntry<T>,
) {
    BackHandler(enabled = backStack.size > 1, onBack = onBack)
    // An empty back stack shows nothing here, whereas the library's NavDisplay throws.
    val lastKey = backStack.lastOrNull() ?: return
    val entry = entryProvider(lastKey)
    key(entry.contentKey) {
        entry.Content()
    }
}
