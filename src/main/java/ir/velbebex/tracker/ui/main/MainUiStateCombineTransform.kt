/*
 * Adapts a combine transform into a class: each combined value array goes to the collector's
 * combineMainUiState extension.
 */
package ir.velbebex.tracker.ui.main

import kotlinx.coroutines.flow.FlowCollector

// تبدیل آرایه‌ی ترکیب‌شده به حالت UI
internal class MainUiStateCombineTransform : suspend (FlowCollector<MainUiState>, Array<Any?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<MainUiState>, array: Array<Any?>) {
        collector.combineMainUiState(array)
    }
}
