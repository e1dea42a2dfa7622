package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.SafeKidSettingsDto
import kotlinx.coroutines.launch

/**
 * SafeKid: switching it on sets a PIN; once on, the restrictions open only after the PIN, and
 * switching it off or changing the PIN asks for it too. With cloud sync on, every change is
 * uploaded to the account.
 */
@Composable
internal fun SafeKidSettingsContent(container: AppContainer, onShowNotice: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val store = container.safeKidSettingsStore
    val settings = store.settings
    val isApplyingCloudSettings = remember { mutableStateOf(false) }
    var unlocked by remember { mutableStateOf(!settings.enabled) }
    var flow by remember { mutableStateOf<SafeKidPinFlow?>(if (settings.enabled) SafeKidPinFlow.VerifyAccess else null) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val pin = remember { mutableStateOf("") }
    val repeatPin = remember { mutableStateOf("") }
    val currentPin = remember { mutableStateOf("") }
    fun change(transform: (SafeKidSettingsDto) -> SafeKidSettingsDto) {
        store.update(transform)
        if (store.cloudSyncEnabled && !isApplyingCloudSettings.value) scope.launch { runCatching { store.pushToCloud(container.api) } }
    }
    val onPinConfirmed: (SafeKidPinFlow, String) -> Unit = { done, hash ->
        when (done) {
            SafeKidPinFlow.Setup, SafeKidPinFlow.Change -> {
                change { it.copy(enabled = true, pinHash = hash) }
                onShowNotice(t("PIN-код SafeKid сохранён.", "SafeKid PIN saved."))
            }
            SafeKidPinFlow.VerifyDisable -> {
                store.disableAndWipeLocal(disableCloudSync = false)
                if (store.cloudSyncEnabled) scope.launch { runCatching { store.pushToCloud(container.api) } }
            }
            SafeKidPinFlow.VerifyAccess -> Unit
        }
        unlocked = true
        flow = null
        pin.value = ""
        repeatPin.value = ""
        currentPin.value = ""
    }
    AccountNote(ProfileSettingsL10n.safeKidControlSubtitle())
    val pinFlow = flow
    if (pinFlow != null) {
        if (pinFlow == SafeKidPinFlow.Change) AccountField(currentPin, t("Текущий PIN-код", "Current PIN"), "safekid_current_pin", secret = true)
        AccountField(pin, if (pinFlow == SafeKidPinFlow.Change) t("Новый PIN-код", "New PIN") else t("PIN-код", "PIN"), "safekid_pin", secret = true)
        if (pinFlow == SafeKidPinFlow.Setup || pinFlow == SafeKidPinFlow.Change) AccountField(repeatPin, t("Повторите PIN-код", "Repeat the PIN"), "safekid_pin_repeat", secret = true)
        errorText.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp).testTag("safekid_error")) }
        Button(
            onClick = safeKidPinConfirm(pinFlow, onPinConfirmed, store::hashPin, settings.pinHash, errorText, pin, repeatPin, currentPin),
            modifier = Modifier.padding(16.dp).testTag("safekid_pin_confirm"),
        ) { Text(t("Подтвердить", "Confirm")) }
        if (pinFlow != SafeKidPinFlow.VerifyAccess) TextButton(onClick = { flow = null; errorText.value = null }) { Text(t("Отмена", "Cancel")) }
        return
    }
    if (!settings.enabled) {
        Button(onClick = { flow = SafeKidPinFlow.Setup }, modifier = Modifier.padding(16.dp).testTag("safekid_enable")) { Text(t("Включить SafeKid", "Turn on SafeKid")) }
        return
    }
    if (!unlocked) return
    Text(ProfileSettingsL10n.safeKidGateTitle(), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(horizontal = 16.dp))
    val tint = Color(0xFF22C55E)
    listOf(
        "blockNewChats" to ToggleRowModel(Icons.Rounded.Shield, tint, t("Запретить новые чаты", "Block new chats"), settings.blockNewChats) { v -> change { it.copy(blockNewChats = v) } },
        "whitelistOnly" to ToggleRowModel(Icons.Rounded.Shield, tint, t("Только доверенные контакты", "Trusted contacts only"), settings.whitelistOnly) { v -> change { it.copy(whitelistOnly = v) } },
        "blockRequests" to ToggleRowModel(Icons.Rounded.Shield, tint, t("Запретить запросы", "Block requests"), settings.blockRequests) { v -> change { it.copy(blockRequests = v) } },
        "blockWhisper" to ToggleRowModel(Icons.Rounded.Shield, tint, t("Запретить Whisper", "Block Whisper"), settings.blockWhisper) { v -> change { it.copy(blockWhisper = v) } },
        "blockVideoCalls" to ToggleRowModel(Icons.Rounded.Shield, tint, t("Запретить видеозвонки", "Block video calls"), settings.blockVideoCalls) { v -> change { it.copy(blockVideoCalls = v) } },
        "blockAudioCalls" to ToggleRowModel(Icons.Rounded.Shield, tint, t("Запретить аудиозвонки", "Block audio calls"), settings.blockAudioCalls) { v -> change { it.copy(blockAudioCalls = v) } },
        "blockMedia" to ToggleRowModel(Icons.Rounded.Shield, tint, t("Запретить медиа", "Block media"), settings.blockMedia) { v -> change { it.copy(blockMedia = v) } },
        "blockFeedPublish" to ToggleRowModel(Icons.Rounded.Shield, tint, t("Запретить публикации", "Block publishing"), settings.blockFeedPublish) { v -> change { it.copy(blockFeedPublish = v) } },
        "blockComments" to ToggleRowModel(Icons.Rounded.Shield, tint, t("Запретить комментарии", "Block comments"), settings.blockComments) { v -> change { it.copy(blockComments = v) } },
        "hidePublicProfile" to ToggleRowModel(Icons.Rounded.Shield, tint, t("Скрыть публичный профиль", "Hide public profile"), settings.hidePublicProfile) { v -> change { it.copy(hidePublicProfile = v) } },
        "quietMode" to ToggleRowModel(Icons.Rounded.Shield, tint, t("Тихий режим", "Quiet mode"), settings.quietMode) { v -> change { it.copy(quietMode = v) } },
    ).forEach { (tag, row) -> ToggleRow(row, "safekid_$tag") }
    ToggleRow(
        ToggleRowModel(Icons.Rounded.Cloud, Color(0xFF3B82F6), t("Синхронизация с облаком", "Cloud sync"), store.cloudSyncEnabled) { enabled ->
            scope.launch {
                runCatching {
                    if (!enabled) store.updateCloudSyncEnabled(false)
                    safeKidSettingsSync(enabled, onShowNotice, store, container, isApplyingCloudSettings)
                }.onFailure { onShowNotice(it.message ?: t("Не удалось синхронизировать SafeKid.", "Failed to sync SafeKid.")) }
            }
        },
        "safekid_cloud_sync",
    )
    SettingsRow(SettingsRowModel(Icons.Rounded.Lock, Color(0xFF6366F1), t("Сменить PIN-код", "Change PIN"), "", onClick = { flow = SafeKidPinFlow.Change }), "SafeKidChangePin")
    SettingsRow(SettingsRowModel(Icons.Rounded.Lock, MaterialTheme.colorScheme.error, t("Выключить SafeKid", "Turn off SafeKid"), "", destructive = true, onClick = { flow = SafeKidPinFlow.VerifyDisable }), "SafeKidDisable")
}
