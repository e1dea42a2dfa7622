package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState

/** Whether the style preview screen has learned the account's Plus status yet. */
internal fun stylePreviewHostLoadedPlus(loadedPlusState: MutableState<Boolean>): Boolean = loadedPlusState.value
