/*
 * Draws one label-and-switch row that writes straight into the caller's state holder, so the
 * caller reads the choice from that same holder.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** One labelled on/off row of the video settings. */
@Composable
internal fun FeedManageSettingSwitch(label: String, state: MutableState<Boolean>, tag: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the width the switch leaves, which pushes the switch to
        // the row's end.
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = { state.value = it }, modifier = Modifier.testTag(tag))
    }
}
