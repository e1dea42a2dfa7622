/*
 * Hosts every settings screen in one composable. A remembered stack of ProfileSettingsDestination
 * names picks which branch of a when is drawn below a shared back-arrow header. Rows call open, an
 * OpenDestinationHandler over the same two states, to push a name. goBack pops one name, or calls
 * onBack at Root, and both the arrow and the system back use it. Two remembered holders carry a
 * tapped transaction or style key from a list screen to the detail screen it opens. The file also
 * defines SettingsRow and ToggleRow, which other settings screens reuse, plus private screens for
 * notifications, accessibility, devices and account deletion.
 */
package com.melrarix.app.ui.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.ui.calls.WhisperGlobalCallSettingsSheet
import com.melrarix.app.core.model.DeviceSessionDto
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.model.WalletTransactionItemDto
import kotlinx.coroutines.launch

/**
 * Settings host: a stack of destination names over ProfileSettingsDestination, Root at the bottom.
 * Rows open screens through openDestination; back pops, and leaves the host from Root.
 */
@Composable
internal fun ProfileSettingsScreen(
    container: AppContainer,
    user: UserDto,
    onUserUpdated: (UserDto) -> Unit,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onShowNotice: (String) -> Unit,
) {
    // Tells which way the last move went. goBack sets it to false before a pop, and the opener is
    // handed this holder too.
    val navigatingForward = remember { mutableStateOf(true) }
    // Stores enum names rather than values. It starts as just Root, and goBack pops only while
    // more than one entry remains, so goBack never empties it.
    val navigationStack = remember { mutableStateOf(listOf(ProfileSettingsDestination.Root.name)) }
    // Remembered so child screens get the same handler instance on every recomposition. It wraps
    // the direction and stack states above.
    val open = remember { OpenDestinationHandler(navigatingForward, navigationStack) }
    // valueOf turns the top name back into the enum. It throws IllegalArgumentException for a name
    // that is not an entry, so only enum names may go on the stack.
    val destination = ProfileSettingsDestination.valueOf(navigationStack.value.last())
    // The transaction whose details HeartsTransactionDetail shows.
    val selectedTransaction = remember { mutableStateOf<WalletTransactionItemDto?>(null) }
    // The style element StyleOptionPicker offers options for.
    val selectedStyleKey = remember { mutableStateOf<StylePickerKey?>(null) }
    // For example, the stack [Root, AccountSecurity, AccountEmail] pops to [Root, AccountSecurity]
    // and shows AccountSecurity. From [Root] nothing is popped and onBack leaves the host instead.
    val goBack = {
        if (navigationStack.value.size > 1) {
            navigatingForward.value = false
            navigationStack.value = navigationStack.value.dropLast(1)
        } else {
            onBack()
        }
    }
    // Sends the system back gesture through the same goBack as the header arrow, so both pop
    // alike.
    BackHandler(onBack = goBack)
    // The test tag follows the screen on top, for example settings_AccountSecurity after that
    // screen is pushed.
    Surface(modifier = Modifier.fillMaxSize().testTag("settings_${destination.name}")) {
        // The paid-messages screen scrolls itself.
        val scroll = if (destination == ProfileSettingsDestination.PrivacyPaidMessages) Modifier else Modifier.verticalScroll(rememberScrollState())
        // The header row is inside this Column, so on scrolling screens it scrolls away with the
        // content.
        Column(modifier = scroll) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = goBack, modifier = Modifier.testTag("settings_back")) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = ProfileEditL10n.back())
                }
                // The header text comes from the destination's own title(), so rows that use the
                // same title() match it.
                Text(destination.title(), style = MaterialTheme.typography.titleLarge)
            }
            when (destination) {
                ProfileSettingsDestination.Root -> {
                    // settingsRootItems gives pairs of an item and its subtitle. Each row is
                    // tagged with its destination name and pushes that destination on click.
                    settingsRootItems().forEach { (item, subtitle) ->
                        SettingsRow(SettingsRowModel(item.icon, item.tint, item.title, subtitle, onClick = { open(item.destination) }), item.destination.name)
                    }
                    // The connection section appears only on Root, below the menu rows.
                    ConnectionSettingsSection(container.sessionStore)
                }
                ProfileSettingsDestination.AccountSecurity -> {
                    // A null user.email becomes an empty subtitle, which SettingsRow then hides.
                    SettingsRow(SettingsRowModel(Icons.Rounded.Email, Color(0xFF3B82F6), ProfileSettingsL10n.email(), user.email.orEmpty(), onClick = { open(ProfileSettingsDestination.AccountEmail) }), "AccountEmail")
                    SettingsRow(SettingsRowModel(Icons.Rounded.Lock, Color(0xFF6366F1), ProfileSettingsL10n.changePassword(), ProfileSettingsL10n.changePasswordHint(), onClick = { open(ProfileSettingsDestination.AccountPasswordChange) }), "AccountPasswordChange")
                    SettingsRow(SettingsRowModel(Icons.Rounded.Security, Color(0xFF22C55E), ProfileSettingsL10n.twoFactor(), "", onClick = { open(ProfileSettingsDestination.AccountTwoFactor) }), "AccountTwoFactor")
                    // The title comes from the destination, so this row and the web-sessions
                    // screen header show the same text.
                    SettingsRow(SettingsRowModel(Icons.Rounded.Public, Color(0xFFF59E0B), ProfileSettingsDestination.AccountWebSessions.title(), "", onClick = { open(ProfileSettingsDestination.AccountWebSessions) }), "AccountWebSessions")
                    SettingsRow(SettingsRowModel(Icons.Rounded.Devices, Color(0xFF3B82F6), ProfileSettingsL10n.activeSessions(), ProfileSettingsL10n.activeSessionsHint(), onClick = { open(ProfileSettingsDestination.AccountSessions) }), "AccountSessions")
                    SettingsRow(SettingsRowModel(Icons.Rounded.Lock, Color(0xFF14B8A6), ProfileSettingsL10n.loginMethods(), "", onClick = { open(ProfileSettingsDestination.AccountLoginMethods) }), "AccountLoginMethods")
                    // destructive only switches the title to the error colour in SettingsRow. The
                    // tap just opens the delete screen, which does the deletion.
                    SettingsRow(SettingsRowModel(Icons.Rounded.Delete, MaterialTheme.colorScheme.error, ProfileSettingsL10n.deleteAccount(), ProfileSettingsL10n.deleteAccountHint(), destructive = true, onClick = { open(ProfileSettingsDestination.AccountDelete) }), "AccountDelete")
                }
                // AccountSessionsContent, defined below, reloads the device list each time it
                // enters composition.
                ProfileSettingsDestination.AccountSessions -> AccountSessionsContent(container, onShowNotice)
                ProfileSettingsDestination.AccountEmail -> AccountEmailContent(container, user, onUserUpdated)
                ProfileSettingsDestination.AccountPasswordChange -> AccountPasswordContent(container)
                ProfileSettingsDestination.AccountTwoFactor -> AccountTwoFactorContent(container, user, onUserUpdated)
                ProfileSettingsDestination.AccountWebSessions -> AccountWebSessionsContent(container, onShowNotice)
                // onLogout is passed down so the delete screen can end the session after the
                // server accepts the deletion.
                ProfileSettingsDestination.AccountDelete -> AccountDeleteContent(container, onLogout, onShowNotice)
                ProfileSettingsDestination.Privacy -> {
                    // The privacy screen draws its own content first, then three rows that open
                    // its sub-screens.
                    PrivacySettingsContent(container, user, onUserUpdated, onLogout)
                    SettingsRow(SettingsRowModel(Icons.Rounded.Settings, Color(0xFF3B82F6), ProfileSettingsDestination.PrivacyPaidMessages.title(), "", onClick = { open(ProfileSettingsDestination.PrivacyPaidMessages) }), "PrivacyPaidMessages")
                    SettingsRow(SettingsRowModel(Icons.Rounded.Public, Color(0xFF14B8A6), ProfileSettingsDestination.PrivacyMediaDefaults.title(), "", onClick = { open(ProfileSettingsDestination.PrivacyMediaDefaults) }), "PrivacyMediaDefaults")
                    // The subtitle shows handshakeCode from the user passed into the host, or the
                    // not-created text when it is null.
                    SettingsRow(SettingsRowModel(Icons.Rounded.Lock, Color(0xFF6366F1), ProfileSettingsL10n.contactCode(), user.handshakeCode ?: ProfileSettingsL10n.notCreated(), onClick = { open(ProfileSettingsDestination.AccountContactCode) }), "AccountContactCode")
                }
                ProfileSettingsDestination.PrivacyMediaDefaults -> PrivacyMediaDefaultsContent(container)
                ProfileSettingsDestination.SafeKid -> SafeKidSettingsContent(container, onShowNotice)
                // Style gets the opener itself, so its own rows push the style sub-screens.
                ProfileSettingsDestination.Style -> StyleSettingsContent(open)
                // Three destinations share one screen, told apart by the destination argument.
                // Choosing an element stores its key before pushing the picker, so the picker
                // reads the new key on its first composition.
                ProfileSettingsDestination.StyleProfile, ProfileSettingsDestination.StyleChat, ProfileSettingsDestination.StyleFindMe ->
                    StyleSectionContent(container, destination, { selectedStyleKey.value = it; open(ProfileSettingsDestination.StyleOptionPicker) }, onUserUpdated, onShowNotice)
                // The key is nullable, and the picker gets whatever was stored last. The holder
                // keeps that value after the picker is popped.
                ProfileSettingsDestination.StyleOptionPicker -> StyleOptionPickerContent(container, selectedStyleKey.value)
                ProfileSettingsDestination.InviteFriends -> InviteFriendsContent(container, open, onShowNotice)
                ProfileSettingsDestination.InviteFriendsCustomCode -> InviteFriendsCustomCodeContent(container, onShowNotice)
                // This is the only destination drawn without the outer verticalScroll.
                ProfileSettingsDestination.PrivacyPaidMessages -> PaidPublicMessagesSettingsContent(onShowNotice = onShowNotice)
                ProfileSettingsDestination.Notifications -> NotificationToggles(container)
                ProfileSettingsDestination.Appearance -> {
                    SettingsRow(SettingsRowModel(Icons.Rounded.Settings, MaterialTheme.colorScheme.primary, ProfileSettingsL10n.appearanceThemeTitle(), ProfileSettingsL10n.appearanceThemeSubtitle(), onClick = { open(ProfileSettingsDestination.AppearanceTheme) }), "AppearanceTheme")
                    // The accessibility switches sit on the Appearance screen itself, under the
                    // row that opens the theme screen.
                    AppearanceToggles(container)
                }
                ProfileSettingsDestination.AppearanceTheme -> AppearanceThemeContent(container)
                ProfileSettingsDestination.AccountContactCode -> AccountContactCodeContent(container, user, onUserUpdated, onShowNotice)
                ProfileSettingsDestination.AccountLoginMethods -> AccountLoginMethodsContent(user)
                ProfileSettingsDestination.LanguageRegion -> LanguageRegionContent()
                ProfileSettingsDestination.About -> AboutContent()
                ProfileSettingsDestination.Subscription -> SubscriptionContent(container)
                ProfileSettingsDestination.TargetFeedTargeting -> TargetFeedTargetingContent(container, onShowNotice)
                // Both Hearts and HeartsTransactions set selectedTransaction before pushing the
                // detail screen, so the detail reads the row just tapped.
                ProfileSettingsDestination.Hearts -> HeartsSettingsContent(container, open, { selectedTransaction.value = it; open(ProfileSettingsDestination.HeartsTransactionDetail) }, onShowNotice)
                ProfileSettingsDestination.HeartsTransactions -> HeartsTransactionsContent(container) { selectedTransaction.value = it; open(ProfileSettingsDestination.HeartsTransactionDetail) }
                // Reads the shared holder, which keeps the last transaction after going back. It
                // may be null if nothing has been tapped.
                ProfileSettingsDestination.HeartsTransactionDetail -> HeartsTransactionDetailContent(selectedTransaction.value)
                ProfileSettingsDestination.HeartsSubscriptions -> HeartsSubscriptionsContent(container)
                ProfileSettingsDestination.HeartsDonationSettings -> HeartsDonationSettingsContent(container)
                ProfileSettingsDestination.HeartsSend -> HeartsSendContent(container, onShowNotice)
                // The storage screen gets a lambda that opens only the usage screen, not the
                // general opener.
                ProfileSettingsDestination.StorageData -> StorageDataContent(container, { open(ProfileSettingsDestination.StorageUsage) }, onShowNotice)
                // The usage screen gets only the notice callback, with no container.
                ProfileSettingsDestination.StorageUsage -> StorageUsageContent(onShowNotice)
                ProfileSettingsDestination.TargetFeed -> {
                    TargetFeedConsentContent(container, onShowNotice)
                    SettingsRow(SettingsRowModel(Icons.Rounded.Settings, Color(0xFFF59E0B), ProfileSettingsDestination.TargetFeedTargeting.title(), "", onClick = { open(ProfileSettingsDestination.TargetFeedTargeting) }), "TargetFeedTargeting")
                }
                // The local-data content comes first, then the row that opens the global call
                // settings.
                ProfileSettingsDestination.WhisperSecurity -> {
                    WhisperLocalDataContent(container, onShowNotice)
                    // The global call settings open as their sheet over this screen.
                    var callSettingsOpen by remember { mutableStateOf(false) }
                    SettingsRow(SettingsRowModel(Icons.Rounded.Settings, Color(0xFF8B5CF6), t("Глобальные настройки звонков", "Global call settings"), "", onClick = { callSettingsOpen = true }), "WhisperCallSettings")
                    // The open flag is remembered inside this branch. Leaving WhisperSecurity
                    // drops it, so coming back shows the sheet closed.
                    if (callSettingsOpen) {
                        // Placed inside the if and keyed on Unit, so the prefetch runs each time
                        // the sheet opens, not on every recomposition.
                        LaunchedEffect(Unit) { container.callHeartsBillingStore.prefetchBalanceIfPossible() }
                        WhisperGlobalCallSettingsSheet(container.whisperCallSettingsStore, container.callHeartsBillingStore, onDismiss = { callSettingsOpen = false })
                    }
                }
                // Not in the menu: these have no screen.
                ProfileSettingsDestination.CreatorProgram, ProfileSettingsDestination.MelrarixLive, ProfileSettingsDestination.MelrarixRooms -> Unit
            }
        }
    }
}

/**
 * Shared row for settings lists. It is clickable only when onClick is set, hides an empty subtitle
 * and a null trailing text, and prefixes the tag, as in settings_item_AccountEmail.
 */
@Composable
internal fun SettingsRow(row: SettingsRowModel, tag: String) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = row.onClick != null) { row.onClick?.invoke() }
            .padding(horizontal = 16.dp, vertical = 12.dp).testTag("settings_item_$tag"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title text beside it names the row.
        Icon(row.icon, contentDescription = null, tint = row.tint)
        // weight(1f) gives the title column all the leftover width, which pushes the trailing text
        // to the end.
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(row.title, color = if (row.destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
            if (row.subtitle.isNotEmpty()) Text(row.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        row.trailing?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/**
 * Unlike SettingsRow, the row itself takes no clicks; only the Switch toggles, and it carries the
 * settings_toggle_ tag. The checked value comes from the model, so the switch changes only when
 * the caller recomposes with a new value.
 */
@Composable
internal fun ToggleRow(row: ToggleRowModel, tag: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(row.icon, contentDescription = null, tint = row.tint)
        Text(row.title, modifier = Modifier.weight(1f).padding(start = 12.dp))
        Switch(checked = row.checked, onCheckedChange = row.onCheckedChange, modifier = Modifier.testTag("settings_toggle_$tag"))
    }
}

/** Local notification switches: each writes its AppSettingsStore key through its Notify*Setter. */
@Composable
private fun NotificationToggles(container: AppContainer) {
    val store = container.appSettingsStore
    val tint = MaterialTheme.colorScheme.primary
    val icon = Icons.Rounded.Settings
    // The note explains that these switches are stored on the device.
    Text(ProfileSettingsL10n.notificationsStoredLocally(), modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Each pair is a tag suffix and a row model, giving tags like settings_toggle_profileLikes.
    // The checked value is read from the store during composition, and the setter object serves as
    // the change callback.
    listOf(
        "profileLikes" to ToggleRowModel(icon, tint, ProfileSettingsL10n.notificationsLikes(), store.notifyProfileLikes, NotifyProfileLikesSetter(store)),
        "profileComments" to ToggleRowModel(icon, tint, ProfileSettingsL10n.notificationsComments(), store.notifyProfileComments, NotifyProfileCommentsSetter(store)),
        "profileReplies" to ToggleRowModel(icon, tint, ProfileSettingsL10n.notificationsCommentReplies(), store.notifyProfileReplies, NotifyProfileRepliesSetter(store)),
        "profileReposts" to ToggleRowModel(icon, tint, ProfileSettingsL10n.notificationsReposts(), store.notifyProfileReposts, NotifyProfileRepostsSetter(store)),
        "profileSubscriptions" to ToggleRowModel(icon, tint, ProfileSettingsL10n.notificationsAccountSubscriptions(), store.notifyProfileSubscriptions, NotifyProfileSubscriptionsSetter(store)),
        "whisperMessages" to ToggleRowModel(icon, tint, ProfileSettingsL10n.notificationsWhisperMessages(), store.notifyWhisperMessages, NotifyWhisperMessagesSetter(store)),
        "whisperRequests" to ToggleRowModel(icon, tint, ProfileSettingsL10n.notificationsWhisperRequests(), store.notifyWhisperRequests, NotifyWhisperRequestsSetter(store)),
        "whisperConnection" to ToggleRowModel(icon, tint, ProfileSettingsL10n.notificationsWhisperConnection(), store.notifyWhisperConnectionErrors, NotifyWhisperConnectionErrorsSetter(store)),
        "groups" to ToggleRowModel(icon, tint, ProfileSettingsL10n.notificationsGroups(), store.notifyGroupNotifications, NotifyGroupNotificationsSetter(store)),
        "groupMentions" to ToggleRowModel(icon, tint, ProfileSettingsL10n.notificationsMentions(), store.notifyGroupMentions, NotifyGroupMentionsSetter(store)),
        "groupNewMembers" to ToggleRowModel(icon, tint, ProfileSettingsL10n.notificationsNewMembers(), store.notifyGroupNewMembers, NotifyGroupNewMembersSetter(store)),
        "systemUpdates" to ToggleRowModel(icon, tint, ProfileSettingsL10n.notificationsUpdates(), store.notifySystemUpdates, NotifySystemUpdatesSetter(store)),
        "systemMoments" to ToggleRowModel(icon, tint, ProfileSettingsL10n.notificationsMoments(), store.notifySystemMoments, NotifySystemMomentsSetter(store)),
        "systemTechnical" to ToggleRowModel(icon, tint, ProfileSettingsL10n.notificationsTechnical(), store.notifySystemTechnicalAlerts, NotifySystemTechnicalAlertsSetter(store)),
    ).forEach { (tag, row) -> ToggleRow(row, tag) }
}

/** Accessibility switches of the appearance screen, each through its *Setter. */
@Composable
private fun AppearanceToggles(container: AppContainer) {
    val store = container.appSettingsStore
    val tint = MaterialTheme.colorScheme.primary
    val icon = Icons.Rounded.Settings
    // Titles are picked inline with ProfileSettingsL10n.choose, from a Russian and an English
    // string, rather than through named L10n functions.
    listOf(
        "boldText" to ToggleRowModel(icon, tint, ProfileSettingsL10n.choose("Жирный шрифт", "Bold text"), store.boldTextEnabled, BoldTextSetter(store)),
        "reduceMotion" to ToggleRowModel(icon, tint, ProfileSettingsL10n.choose("Уменьшить движение", "Reduce motion"), store.reduceMotionEnabled, ReduceMotionSetter(store)),
        "increasedContrast" to ToggleRowModel(icon, tint, ProfileSettingsL10n.choose("Повышенный контраст", "Increase contrast"), store.increasedContrastEnabled, IncreasedContrastSetter(store)),
        "reduceTransparency" to ToggleRowModel(icon, tint, ProfileSettingsL10n.choose("Уменьшить прозрачность", "Reduce transparency"), store.reduceTransparencyEnabled, ReduceTransparencySetter(store)),
    ).forEach { (tag, row) -> ToggleRow(row, tag) }
}

/** Signed-in devices: each but the current one can be ended, or all of them at once; the list reloads after. */
@Composable
private fun AccountSessionsContent(container: AppContainer, onShowNotice: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // This loading holder is shared by the initial refresh, the per-row revoke and the bulk
    // revoke.
    val isLoading = remember { mutableStateOf(false) }
    // Disables the bulk button while revokeOtherSessions runs; that call receives this holder.
    val isRevokingAll = remember { mutableStateOf(false) }
    val devices = remember { mutableStateOf(emptyList<DeviceSessionDto>()) }
    // Keyed on Unit, so the list loads once each time the screen enters composition.
    LaunchedEffect(Unit) { refreshAccountSessions(isLoading, container, devices, onShowNotice) }
    // A null isCurrent counts as another device, the same as false. Such a device is listed here
    // and gets its own End button.
    val otherDevices = devices.value.filter { it.isCurrent != true }
    // The bulk button shows only when at least one other device is listed.
    if (otherDevices.isNotEmpty()) {
        TextButton(
            enabled = !isRevokingAll.value,
            onClick = { scope.launch { revokeOtherSessions(otherDevices, isRevokingAll, container, isLoading, devices, onShowNotice) } },
            modifier = Modifier.padding(horizontal = 16.dp).testTag("settings_devices_revoke_others"),
        ) { Text(t("Завершить другие сеансы", "End other sessions"), color = MaterialTheme.colorScheme.error) }
    }
    devices.value.forEach { device ->
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).testTag("settings_device_${device.deviceId}"), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // For example, model X1, OS Android and version 14 show as "X1 Android 14". When
                // all three are null the string is empty, and the device id is shown instead.
                Text(listOfNotNull(device.deviceModel, device.deviceOS, device.deviceOSVersion).joinToString(" ").ifEmpty { device.deviceId })
                // The last-seen value is shown as it comes, without formatting, and only when
                // present.
                device.lastSeenAt?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // The current device gets no End button here.
            if (device.isCurrent != true) {
                TextButton(
                    onClick = { scope.launch { revokeAccountSession(container, device, onShowNotice, isLoading, devices) } },
                    modifier = Modifier.testTag("settings_device_revoke_${device.deviceId}"),
                ) { Text(t("Завершить", "End"), color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

/** Account deletion: the session ends only once the server has accepted it. */
@Composable
private fun AccountDeleteContent(container: AppContainer, onLogout: () -> Unit, onShowNotice: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Disables the button while deleteAccount runs. This holder and errorText are handed to
    // deleteAccount to set.
    val isDeleting = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    Text(ProfileSettingsL10n.deleteAccountHint(), modifier = Modifier.padding(16.dp))
    // Shown only when deleteAccount has put a message into errorText.
    errorText.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
    Button(
        onClick = { scope.launch { deleteAccount(isDeleting, container, onLogout, onShowNotice, errorText) } },
        enabled = !isDeleting.value,
        modifier = Modifier.padding(16.dp).testTag("settings_delete_account"),
    ) { Text(ProfileSettingsL10n.deleteAccount()) }
}
