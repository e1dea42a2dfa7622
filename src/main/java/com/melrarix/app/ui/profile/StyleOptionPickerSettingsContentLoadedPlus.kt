package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState

/** Whether the option picker has learned the account's Plus status yet. */
internal fun styleOptionPickerSettingsContentLoadedPlus(loadedPlusState: MutableState<Boolean>): Boolean = loadedPlusState.value
