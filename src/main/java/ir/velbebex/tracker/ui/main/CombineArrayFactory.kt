/*
 * Supplies a fresh array of nulls, one slot per given flow.
 */
package ir.velbebex.tracker.ui.main

import kotlinx.coroutines.flow.Flow

// فکتوری آرایه‌ی خام
class CombineArrayFactory(private val flows: Array<Flow<Any?>>) : () -> Array<Any?> {
    override fun invoke(): Array<Any?> = Array(flows.size) { null }
}
