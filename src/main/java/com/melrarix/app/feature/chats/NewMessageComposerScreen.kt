/*
 * Builds the composer from state that the caller owns. The caller holds the mode, query, scope,
 * remote results and loading flag, and this composable writes back to them from the back button,
 * the scope chips and a debounced search effect. Each composition turns the chats into items that
 * are sorted and searchable. The effect refills remoteResults whenever the cleaned query, the
 * scope or the mode changes. The list then uses one of three layouts: the contact page over users
 * found on the server, the action sections plus the chats grouped by first letter for a blank
 * query, or the local matches followed by the server results.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.GroupAdd
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.PersonSearch
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material.icons.rounded.RssFeed
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.UserDto
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * The new-message composer that the chats tab's "+" opens. Root: the sections of actions, then the
 * user's chats by letter; a typed query filters the chats by their search keys and adds what the
 * server finds in the search scope (users; everywhere also a public group or channel by @username).
 * Contact: the new-chat page, users found on the server.
 */
@Composable
internal fun NewMessageComposerScreen(
    container: AppContainer,
    chats: List<GroupDto>,
    mode: MutableState<NewMessageComposerMode>,
    query: MutableState<String>,
    searchScope: MutableState<NewMessageComposerSearchScope>,
    remoteResults: MutableState<List<NewMessageComposerRemoteResult>>,
    remoteLoading: MutableState<Boolean>,
    onActionClick: (String) -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    onOpenRemoteResult: (NewMessageComposerRemoteResult) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The primary color is read once, and both the action icon tints and the section headers use
    // it.
    val primary = MaterialTheme.colorScheme.primary
    val header: @Composable (String) -> Unit = { title ->
        Text(title, style = MaterialTheme.typography.labelLarge, color = primary, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
    }
    // Each action's key is the name of a CreateMenuRoute. The same string becomes the row's key
    // and its test tag, so two actions must not share a route.
    val sections = listOf(
        NewMessageComposerSection(
            ChatsL10n.searchContacts(),
            listOf(
                NewMessageComposerAction(CreateMenuRoute.ContactSearch.name, ChatsL10n.searchNewChatTitle(), icon = Icons.Rounded.PersonSearch, tint = primary),
                NewMessageComposerAction(CreateMenuRoute.ContactToken.name, ChatsL10n.addContactByToken(), icon = Icons.Rounded.QrCode, tint = primary),
                NewMessageComposerAction(CreateMenuRoute.ContactMenu.name, ChatsL10n.addContact(), icon = Icons.Rounded.Link, tint = primary),
            ),
        ),
        NewMessageComposerSection(
            ChatsL10n.actionCreate(),
            listOf(
                NewMessageComposerAction(CreateMenuRoute.CreateGroup.name, ChatsL10n.createGroup(), icon = Icons.Rounded.GroupAdd, tint = primary),
                NewMessageComposerAction(CreateMenuRoute.CreateChannel.name, ChatsL10n.createChannel(), icon = Icons.Rounded.Campaign, tint = primary),
            ),
        ),
        NewMessageComposerSection(
            ChatsL10n.joinGroupAction(),
            listOf(
                NewMessageComposerAction(CreateMenuRoute.JoinGroupUsername.name, ChatsL10n.joinGroupByUsername(), icon = Icons.Rounded.Group, tint = primary),
                NewMessageComposerAction(CreateMenuRoute.JoinChannelUsername.name, ChatsL10n.joinChannelByUsername(), icon = Icons.Rounded.RssFeed, tint = primary),
                NewMessageComposerAction(CreateMenuRoute.JoinGroupToken.name, ChatsL10n.joinGroupByToken(), icon = Icons.Rounded.Key, tint = primary),
            ),
        ),
    )
    // The chat items are rebuilt on every composition. The title is computed once per chat, and
    // the sort ignores case, so "bob" sorts after "Alice".
    val chatItems = chats.map { chat ->
        val title = chat.chatDisplayTitle()
        // The subtitle prefers the chat's own username over the peer's, and searchKeys leaves out
        // null fields. So a direct chat without a username can still be matched by its title or
        // publicId.
        NewMessageComposerChatItem(
            chat = chat,
            title = title,
            subtitle = (chat.username ?: chat.peer?.username)?.let { "@$it" }.orEmpty(),
            avatarUrl = chat.avatar ?: chat.peer?.avatar,
            searchKeys = listOfNotNull(title, chat.name, chat.username, chat.peer?.username, chat.publicId),
        )
    }.sortedBy { it.title.lowercase() }
    // Outer spaces and one leading "@" are removed, so "  @alice " becomes "alice" and "@@x"
    // becomes "@x". Local filtering and both server calls use this same text.
    val text = query.value.trim().removePrefix("@")
    val isContact = mode.value == NewMessageComposerMode.Contact
    // When text, scope or mode changes, the running search is cancelled and a new one starts.
    // Typing quickly therefore keeps restarting the 250 ms wait below.
    LaunchedEffect(text, searchScope.value, mode.value) {
        // The old results are cleared first, so results for an earlier query are never shown under
        // a new one.
        remoteResults.value = emptyList()
        // A blank query makes no server call, and the list stays empty.
        if (text.isBlank()) return@LaunchedEffect
        // This wait debounces typing: only a query that stays unchanged for 250 ms reaches the
        // server.
        delay(250)
        remoteLoading.value = true
        // A failed user search counts as zero users. At most 20 are asked for. The title falls
        // back from the profile name to the username, and then to a generic no-name label.
        val users = runCatching { container.api.searchUsers(text, limit = 20).users }.getOrDefault(emptyList()).map { user ->
            NewMessageComposerRemoteResult(
                "u${user.id}", NewMessageComposerRemoteResultKind.User, user.profile?.name ?: user.profile?.username ?: ChatsL10n.fallbackNoName(),
                user.profile?.username?.let { "@$it" }.orEmpty(), user.profile?.avatar, user = user,
            )
        }
        // The public group lookup runs only in the Global scope and never on the contact page.
        val global = searchScope.value == NewMessageComposerSearchScope.Global && !isContact
        // The @username lookup treats a failure or a missing group as no group.
        val group = if (global) runCatching { container.api.publicGroup(text) }.getOrNull() else null
        // A newer query has taken over: its own search fills the list.
        ensureActive()
        // Users come first and the optional group or channel comes last. The "u" and "g" key
        // prefixes keep a user and a group with the same id apart as list keys.
        remoteResults.value = users + listOfNotNull(group?.let {
            // Only a type equal to "channel", ignoring case, becomes Channel. Any other type, or a
            // missing one, is shown as Group.
            val isChannel = it.type.equals("channel", ignoreCase = true)
            NewMessageComposerRemoteResult(
                "g${it.id}", if (isChannel) NewMessageComposerRemoteResultKind.Channel else NewMessageComposerRemoteResultKind.Group,
                it.name ?: ChatsL10n.groupJoinPreviewFallback(), it.username?.let { name -> "@$name" }.orEmpty(), it.avatar, group = it,
            )
        })
        // The loading flag is cleared only after the results list has been filled.
        remoteLoading.value = false
    }
    Column(modifier = modifier.fillMaxSize().testTag("new_message_composer")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // On the contact page, back returns to the root page. On the root page, back closes
            // the composer.
            IconButton(
                onClick = { if (isContact) mode.value = NewMessageComposerMode.Root else onClose() },
                modifier = Modifier.testTag("composer_back"),
            ) { Icon(Icons.Rounded.ArrowBack, contentDescription = ChatsL10n.close()) }
            Text(ChatsL10n.searchNewChatTitle(), style = MaterialTheme.typography.titleLarge)
        }
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // One shared query field is given a different test tag in each mode.
            CreateFlowField(query, ChatsL10n.searchPromptNameOrUsername(), if (isContact) "contact_search_query" else "composer_query")
        }
        // The scope chips appear only on the root page, because the contact page searches users
        // whatever the scope is.
        if (!isContact) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                NewMessageComposerSearchScope.entries.forEach { option ->
                    FilterChip(
                        selected = searchScope.value == option,
                        onClick = { searchScope.value = option },
                        label = {
                            Text(
                                when (option) {
                                    NewMessageComposerSearchScope.Contacts -> ChatsL10n.searchContacts()
                                    NewMessageComposerSearchScope.Global -> ChatsL10n.searchGlobal()
                                },
                            )
                        },
                        modifier = Modifier.testTag("composer_scope_${option.name}"),
                    )
                }
            }
        }
        // The results are read once, so every branch below builds from the same list.
        val remote = remoteResults.value
        LazyColumn(modifier = Modifier.fillMaxSize().testTag("composer_list")) {
            if (isContact) {
                // The contact page shows only results that carry a user. A tap finds the first
                // remote result holding that same user and opens it.
                val users: List<UserDto> = remote.mapNotNull { it.user }
                val rows = ContactSearchComposerPageItem(users) { user -> remote.firstOrNull { it.user == user }?.let(onOpenRemoteResult) }
                items(count = users.size, key = ContactSearchComposerPageKey({ it.id }, users), contentType = ContactSearchComposerPageContentType(ContactSearchComposerPageNoValue, users)) { index -> with(rows) { Content(index) } }
            } else if (text.isBlank()) {
                sections.forEach { section ->
                    item { header(section.title) }
                    val actions = section.actions
                    val content = NewMessageComposerActionItemContent(actions, onActionClick, section)
                    items(
                        count = actions.size,
                        key = NewMessageComposerActionKey({ _, action -> (action as NewMessageComposerAction).key }, actions).let { rowKey -> { index: Int -> rowKey(index) ?: index } },
                        contentType = NewMessageComposerActionContentType(actions),
                    ) { index -> content(this, index) }
                }
                // Chats are grouped by the uppercased first character, and an empty title goes
                // under '#'. Because the list is already sorted, "" comes before "alice", so a '#'
                // group appears above 'A'.
                chatItems.groupBy { it.title.firstOrNull()?.uppercaseChar() ?: '#' }.forEach { (letter, itemsForLetter) ->
                    item { header(letter.toString()) }
                    val content = ItemsIndexedItemContent(itemsForLetter, { onOpenChat(it.chat) }, itemsForLetter)
                    items(
                        count = itemsForLetter.size,
                        key = NewMessageComposerChatKey({ _, item -> "c${(item as NewMessageComposerChatItem).chat.id}" }, itemsForLetter).let { rowKey -> { index: Int -> rowKey(index) ?: index } },
                        contentType = NewMessageComposerChatContentType(itemsForLetter),
                    ) { index -> content(this, index) }
                }
            } else {
                // A chat matches when any of its search keys contains the text, ignoring case. For
                // example, "ali" matches the title "Alice" or the username "malik".
                val filteredChats = chatItems.filter { item -> item.searchKeys.any { it.contains(text, ignoreCase = true) } }
                val chatContent = NewMessageComposerChatItemContent(filteredChats, onOpenChat, filteredChats, remote)
                items(
                    count = filteredChats.size,
                    key = NewMessageComposerChatKey({ _, item -> "c${(item as NewMessageComposerChatItem).chat.id}" }, filteredChats).let { rowKey -> { index: Int -> rowKey(index) ?: index } },
                    contentType = NewMessageComposerChatContentType(filteredChats),
                ) { index -> chatContent(this, index) }
                // The server results follow the local matches in the same list, below them.
                val remoteContent = NewMessageComposerRemoteResultItemContent(remote, onOpenRemoteResult, remote)
                items(
                    count = remote.size,
                    key = NewMessageComposerRemoteResultKey({ _, result -> (result as NewMessageComposerRemoteResult).key }, remote).let { rowKey -> { index: Int -> rowKey(index) ?: index } },
                    contentType = NewMessageComposerRemoteResultContentType(remote),
                ) { index -> remoteContent(this, index) }
                // While a search runs, "loading" is shown. "Nothing found" appears only after
                // loading ends with both lists empty.
                if (remoteLoading.value) item { header(ChatsL10n.searchLoading()) }
                else if (filteredChats.isEmpty() && remote.isEmpty()) item { header(ChatsL10n.nothingFound()) }
            }
        }
    }
}

