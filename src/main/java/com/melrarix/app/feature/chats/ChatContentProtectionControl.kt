package com.melrarix.app.feature.chats

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import kotlinx.coroutines.launch

/**
 * Copy and screenshot protection of the open chat: while either side of a DM (or a group's
 * setting) asks for it, the window is FLAG_SECURE. In a DM the lock switches this user's own
 * protection; its tint tells whose protection is on.
 */
@Composable
internal fun ChatContentProtectionControl(appContainer: AppContainer, chat: GroupDto, notice: MutableState<String?>) {
    val activity = LocalContext.current.findActivity()
    // [chat] is the chat list's copy, which group updates and reloads keep fresh: a switch on either
    // side reaches the open chat through it, even one that came before this chat was composed.
    val own = remember(chat.id, chat.contentProtectionEnabled) { mutableStateOf(chat.contentProtectionEnabled == true) }
    val peer = remember(chat.id, chat.peerContentProtectionEnabled) { mutableStateOf(chat.peerContentProtectionEnabled == true) }
    val scope = rememberCoroutineScope()
    val secure = own.value || peer.value
    DisposableEffect(activity, secure) {
        if (secure) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        SecureCaptureEffectDisposable(secure, activity)
    }
    val indicator = when {
        chat.isDm != true -> if (secure && isChannelRootChat(chat)) ContentProtectionIndicatorState.ViewOnly else null
        own.value && peer.value -> ContentProtectionIndicatorState.Both
        own.value -> ContentProtectionIndicatorState.Own
        peer.value -> ContentProtectionIndicatorState.Peer
        else -> null
    }
    if (chat.isDm == true) {
        IconButton(
            onClick = { scope.launch { contentProtectionUpdateAction(own, appContainer, chat, peer, notice) } },
            modifier = Modifier.testTag("chat_content_protection"),
        ) {
            if (indicator != null) {
                Icon(Icons.Rounded.Lock, contentDescription = indicator.message, tint = indicator.tint)
            } else {
                Icon(Icons.Rounded.LockOpen, contentDescription = ChatsL10n.choose("Запрет скриншотов", "Screenshot protection"))
            }
        }
    } else if (indicator != null) {
        IconButton(onClick = { notice.value = indicator.message }, modifier = Modifier.testTag("chat_content_protection")) {
            Icon(Icons.Rounded.Lock, contentDescription = indicator.message, tint = indicator.tint)
        }
    }
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
