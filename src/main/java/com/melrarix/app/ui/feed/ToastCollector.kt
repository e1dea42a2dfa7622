/*
 * Shows each emitted string as a long-duration toast in the given context, one toast per emission.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class ToastCollector(private val context: Context) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_LONG).show()
    }
}
