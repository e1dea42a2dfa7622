/*
 * Holds Compose content lambdas for a group admin screen: section titles and an info note for lazy
 * list items, button labels, dialog titles and warnings, input hints, a back icon and a text field
 * decoration box. Each text passes a Russian string and then an English string to
 * ChatsL10n.choose. Because each lambda is a top-level val, it is created once and the same
 * instance is handed to every composition that uses it. The receiver type of each lambda sets
 * where it fits: LazyItemScope for list items, RowScope for button content slots, and no receiver
 * for title or placeholder slots.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * As a LazyItemScope extension, this lambda can be passed straight as the content of an item in a
 * lazy list.
 */
internal val groupNoteItem: @Composable LazyItemScope.() -> Unit =
    {
        GroupAdminInfoNote(
            ChatsL10n.choose(
                "Эта группа привязана к каналу. Комментарии к публикациям канала появляются здесь, а сама группа остаётся частной.",
                "This group is linked to a channel. Comments to channel posts appear here, and the group remains private.",
            ),
        )
    }

internal val groupSectionTitleItem: @Composable LazyItemScope.() -> Unit =
    {
        GroupAdminSectionTitle(ChatsL10n.choose("ГРУППА", "GROUP"))
    }

internal val membersSectionTitleItem: @Composable LazyItemScope.() -> Unit =
    {
        GroupAdminSectionTitle(ChatsL10n.choose("УЧАСТНИКИ", "MEMBERS"))
    }

internal val dangerZoneTitleItem: @Composable LazyItemScope.() -> Unit =
    {
        GroupAdminSectionTitle(ChatsL10n.choose("ОПАСНАЯ ЗОНА", "DANGER ZONE"))
    }

/**
 * The fixed color sets this label apart from cancelButtonText, which keeps the default Text color.
 */
internal val deleteButtonText: @Composable RowScope.() -> Unit =
    {
        Text(
            text = ChatsL10n.choose("Удалить", "Delete"),
            color = Color(0xFFFF3B30),
        )
    }

internal val cancelButtonText: @Composable RowScope.() -> Unit =
    {
        Text(text = ChatsL10n.choose("Отмена", "Cancel"))
    }

/**
 * It has no receiver, so it fits slots such as a dialog title that take a plain composable.
 */
internal val deleteGroupQuestionText: @Composable () -> Unit =
    {
        Text(
            text = ChatsL10n.choose(
                "Удалить группу?",
                "Delete group?",
            ),
        )
    }

internal val deleteWarningText: @Composable () -> Unit =
    {
        Text(
            text = ChatsL10n.choose(
                "Это действие нельзя отменить. Группа и связанные сообщения будут удалены.",
                "This action cannot be undone. The group and its messages will be deleted.",
            ),
        )
    }

internal val searchText: @Composable () -> Unit =
    {
        Text(text = ChatsL10n.choose("Поиск", "Search"))
    }

/**
 * This holds the same text as cancelButtonText, but it is a separate value that a different row
 * slot can use.
 */
internal val cancelRowButtonText: @Composable RowScope.() -> Unit =
    {
        Text(text = ChatsL10n.choose("Отмена", "Cancel"))
    }

internal val inviteByUsernameText: @Composable () -> Unit =
    {
        Text(
            text = ChatsL10n.choose(
                "Пригласить по нику",
                "Invite by username",
            ),
        )
    }

/**
 * Both arguments are equal, so this hint reads the same in either language.
 */
internal val usernameText: @Composable () -> Unit =
    {
        Text(text = ChatsL10n.choose("@username", "@username"))
    }

internal val cancelDialogButtonText: @Composable RowScope.() -> Unit =
    {
        Text(text = ChatsL10n.choose("Отмена", "Cancel"))
    }

internal val inviteByCodeText: @Composable () -> Unit =
    {
        Text(
            text = ChatsL10n.choose(
                "Пригласить по коду",
                "Invite by code",
            ),
        )
    }

internal val codeText: @Composable () -> Unit =
    {
        Text(text = ChatsL10n.choose("Код", "Code"))
    }

/**
 * With contentDescription null, accessibility services get no label from the icon itself.
 */
internal val backIcon: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = null,
        )
    }

// Decoration box for a basic text field: the inner field stretched to the full width.
internal val textFieldDecorationBox: @Composable (@Composable () -> Unit) -> Unit =
    { innerTextField ->
        Box(modifier = Modifier.fillMaxWidth()) {
            // A basic text field draws its editable content only where the decoration box calls
            // innerTextField.
            innerTextField()
        }
    }
