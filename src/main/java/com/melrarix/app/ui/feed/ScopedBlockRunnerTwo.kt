/*
 * Holds a suspend block and runs it in the caller's coroutine when invoked.
 */
package com.melrarix.app.ui.feed

internal class ScopedBlockRunnerTwo(private val block: suspend () -> Unit) {
    suspend operator fun invoke() = block()
}
