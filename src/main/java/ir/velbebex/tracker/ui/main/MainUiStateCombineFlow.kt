/*
 * Exposes a fixed array of flows as one Flow of MainUiState, rebuilt on each collect by
 * combineTransform with MainUiStateCombineTransform.
 */
package ir.velbebex.tracker.ui.main

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.emitAll

/**
 * جریان‌های داده‌شده را combine می‌کند و
 * نتیجه [MainUiState] را صادر می‌کند.
 */
internal class MainUiStateCombineFlow(
    private val flows: Array<Flow<*>>
) : Flow<MainUiState> {
    override suspend fun collect(collector: FlowCollector<MainUiState>) {
        // combineTransform waits until every flow has emitted at least once.
        collector.emitAll(
            combineTransform(
                *flows,
                transform = MainUiStateCombineTransform()
            )
        )
    }
}
