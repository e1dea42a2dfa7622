/*
 * Wraps the store as a (Boolean) -> Unit callback forwarding the reduce-transparency toggle value
 * unchanged.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.settings.AppSettingsStore

internal class ReduceTransparencySetter(private val store: AppSettingsStore) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = store.updateReduceTransparencyEnabled(value)
}
