/*
 * Restores entryStyle to the settings store when the preview leaves composition. This happens only
 * when stylePreviewHostLoadedPlus is true and canApplyChanges is false.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.settings.AppProfileStyleState
import com.melrarix.app.core.settings.AppSettingsStore

class StylePreviewDisposeEffect internal constructor(
    private val canApplyChanges: Boolean,
    private val appSettingsStore: AppSettingsStore,
    private val entryStyle: AppProfileStyleState,
    private val loadedPlusState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // If changes can be applied, the current style stays.
        if (stylePreviewHostLoadedPlus(loadedPlusState) &&
            !canApplyChanges
        ) {
            appSettingsStore.updateProfileStyle(entryStyle)
        }
    }

}
