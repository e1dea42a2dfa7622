/*
 * Writes the style captured on entry back to the settings store when the picker is disposed. This
 * runs only if the loaded-plus check passes and changes cannot be applied.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.settings.AppProfileStyleState
import com.melrarix.app.core.settings.AppSettingsStore

class StyleOptionPickerDisposeEffect internal constructor(
    private val canApplyChanges: Boolean,
    private val appSettingsStore: AppSettingsStore,
    private val entryStyle: AppProfileStyleState,
    private val loadedPlusState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Both conditions must hold; otherwise the store keeps whatever style was last written.
        if (styleOptionPickerSettingsContentLoadedPlus(loadedPlusState) &&
            !canApplyChanges
        ) {
            appSettingsStore.updateProfileStyle(entryStyle)
        }
    }

}
