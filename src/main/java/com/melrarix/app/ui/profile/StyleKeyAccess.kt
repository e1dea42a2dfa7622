/*
 * Maps each StylePickerKey to one string field of AppProfileStyleState and describes the choices
 * for it. get and set are two halves of that mapping and must name the same field for a key. The
 * picker stores a chosen option's id through set, and the section screen reads it back through get
 * and looks it up among options to show its title. spec supplies the row title for a key. Nothing
 * here keeps state: every call builds its result afresh, so the texts follow whatever language t
 * picks at the moment of the call.
 */
package com.melrarix.app.ui.profile

import androidx.compose.ui.graphics.Color
import com.melrarix.app.core.settings.AppProfileStyleState
import com.melrarix.app.ui.style.melrarixStylePrimaryColor
import com.melrarix.app.ui.style.melrarixStyleSecondaryColor

/** Reads and writes the AppProfileStyleState field that each StylePickerKey names. */
internal object StyleKeyAccess {
    /**
     * Returns the stored option id for the key. The when has no else branch, so adding a
     * StylePickerKey entry stops compilation until it is mapped here, in set and in spec. Each key
     * reads its own field; mapping two keys to one field would make their rows change together.
     */
    fun get(style: AppProfileStyleState, key: StylePickerKey): String = when (key) {
        StylePickerKey.ProfileBackground -> style.profileBackground
        StylePickerKey.ProfileAvatarGlow -> style.profileAvatarGlow
        StylePickerKey.ProfileAvatarStroke -> style.profileAvatarStroke
        StylePickerKey.ProfileNickname -> style.profileNickname
        StylePickerKey.ProfileStatsColor -> style.profileStatsColor
        StylePickerKey.ProfileFollowButton -> style.profileFollowButton
        StylePickerKey.ProfileCommunityButton -> style.profileCommunityButton
        StylePickerKey.ProfileMessageButton -> style.profileMessageButton
        StylePickerKey.ProfileMessageSquare -> style.profileMessageSquare
        StylePickerKey.ProfileBioColor -> style.profileBioColor
        StylePickerKey.ProfileSectionColor -> style.profileSectionColor
        StylePickerKey.FindMeBackground -> style.findmeBackground
        StylePickerKey.FindMeQrBackground -> style.findmeQrBackground
        StylePickerKey.FindMeButtons -> style.findmeButtons
        StylePickerKey.FindMeNickname -> style.findmeNickname
        StylePickerKey.ChatBackground -> style.chatBackground
        StylePickerKey.ChatHeader -> style.chatHeader
        StylePickerKey.ChatName -> style.chatName
        StylePickerKey.ChatStatus -> style.chatStatus
        StylePickerKey.ChatInput -> style.chatInput
        StylePickerKey.ChatMyBubble -> style.chatMyBubble
        StylePickerKey.ChatMyText -> style.chatMyText
        StylePickerKey.ChatPeerBubble -> style.chatPeerBubble
        StylePickerKey.ChatPeerText -> style.chatPeerText
        StylePickerKey.ChatFont -> style.chatFont
    }

    /**
     * Returns a copy with only the key's field replaced and leaves the passed state untouched, so
     * the caller must write the result back; StyleOptionPickerContent does it through
     * store.updateProfileStyle. The value is stored as given, without checking it against options,
     * so an unknown id survives the round trip and the section screen shows it raw.
     */
    fun set(style: AppProfileStyleState, key: StylePickerKey, value: String): AppProfileStyleState = when (key) {
        StylePickerKey.ProfileBackground -> style.copy(profileBackground = value)
        StylePickerKey.ProfileAvatarGlow -> style.copy(profileAvatarGlow = value)
        StylePickerKey.ProfileAvatarStroke -> style.copy(profileAvatarStroke = value)
        StylePickerKey.ProfileNickname -> style.copy(profileNickname = value)
        StylePickerKey.ProfileStatsColor -> style.copy(profileStatsColor = value)
        StylePickerKey.ProfileFollowButton -> style.copy(profileFollowButton = value)
        StylePickerKey.ProfileCommunityButton -> style.copy(profileCommunityButton = value)
        StylePickerKey.ProfileMessageButton -> style.copy(profileMessageButton = value)
        StylePickerKey.ProfileMessageSquare -> style.copy(profileMessageSquare = value)
        StylePickerKey.ProfileBioColor -> style.copy(profileBioColor = value)
        StylePickerKey.ProfileSectionColor -> style.copy(profileSectionColor = value)
        StylePickerKey.FindMeBackground -> style.copy(findmeBackground = value)
        StylePickerKey.FindMeQrBackground -> style.copy(findmeQrBackground = value)
        StylePickerKey.FindMeButtons -> style.copy(findmeButtons = value)
        StylePickerKey.FindMeNickname -> style.copy(findmeNickname = value)
        StylePickerKey.ChatBackground -> style.copy(chatBackground = value)
        StylePickerKey.ChatHeader -> style.copy(chatHeader = value)
        StylePickerKey.ChatName -> style.copy(chatName = value)
        StylePickerKey.ChatStatus -> style.copy(chatStatus = value)
        StylePickerKey.ChatInput -> style.copy(chatInput = value)
        StylePickerKey.ChatMyBubble -> style.copy(chatMyBubble = value)
        StylePickerKey.ChatMyText -> style.copy(chatMyText = value)
        StylePickerKey.ChatPeerBubble -> style.copy(chatPeerBubble = value)
        StylePickerKey.ChatPeerText -> style.copy(chatPeerText = value)
        StylePickerKey.ChatFont -> style.copy(chatFont = value)
    }

    /** The choices for a key: fonts for ChatFont, colour sets for the rest ("base" is the app's own). */
    fun options(key: StylePickerKey): List<StyleOptionUi> = if (key == StylePickerKey.ChatFont) {
        // Font ids for ChatFont are system, serif and mono. They carry an empty swatch, so their
        // picker rows draw no colour circles.
        listOf(
            StyleOptionUi("system", t("Системный", "System"), t("Шрифт устройства", "The device font"), emptyList()),
            StyleOptionUi("serif", t("С засечками", "Serif"), t("Классический", "Classic"), emptyList()),
            StyleOptionUi("mono", t("Моноширинный", "Monospace"), t("Как в коде", "Like code"), emptyList()),
        )
    } else {
        // Every key other than ChatFont gets these colour sets, whatever element it names. base
        // has an empty swatch because it stands for the app's own colours. The other four get two
        // circles each from swatch, which passes Color.Unspecified as the second argument to the
        // style colour functions.
        listOf(
            StyleOptionUi("base", t("Базовый", "Base"), t("Цвета приложения", "The app's colours"), emptyList()),
            StyleOptionUi("ocean", t("Океан", "Ocean"), t("Синие тона", "Blue tones"), swatch("ocean")),
            StyleOptionUi("sunset", t("Закат", "Sunset"), t("Тёплые тона", "Warm tones"), swatch("sunset")),
            StyleOptionUi("emerald", t("Изумруд", "Emerald"), t("Зелёные тона", "Green tones"), swatch("emerald")),
            StyleOptionUi("violet", t("Фиалка", "Violet"), t("Фиолетовые тона", "Violet tones"), swatch("violet")),
        )
    }

    /** An option's swatch: the two colours that MelrarixStyleVisuals draws for its id. */
    private fun swatch(id: String) = listOf(melrarixStylePrimaryColor(id, Color.Unspecified), melrarixStyleSecondaryColor(id, Color.Unspecified))

    /** The title and subtitle of each key, for the rows of its section. */
    fun spec(key: StylePickerKey): StylePickerSpec {
        // Keys for the same kind of element in different places share a title, since a section
        // screen shows only its own place's keys. ProfileBackground, FindMeBackground and
        // ChatBackground all read Background, and both nickname keys read Nickname.
        val title = when (key) {
            StylePickerKey.ProfileBackground, StylePickerKey.FindMeBackground, StylePickerKey.ChatBackground -> t("Фон", "Background")
            StylePickerKey.ProfileAvatarGlow -> t("Свечение аватара", "Avatar glow")
            StylePickerKey.ProfileAvatarStroke -> t("Обводка аватара", "Avatar stroke")
            StylePickerKey.ProfileNickname, StylePickerKey.FindMeNickname -> t("Ник", "Nickname")
            StylePickerKey.ProfileStatsColor -> t("Счётчики", "Counters")
            StylePickerKey.ProfileFollowButton -> t("Кнопка подписки", "Follow button")
            StylePickerKey.ProfileCommunityButton -> t("Кнопка сообщества", "Community button")
            StylePickerKey.ProfileMessageButton -> t("Кнопка сообщения", "Message button")
            StylePickerKey.ProfileMessageSquare -> t("Плашка сообщения", "Message tile")
            StylePickerKey.ProfileBioColor -> t("Био", "Bio")
            StylePickerKey.ProfileSectionColor -> t("Разделы", "Sections")
            StylePickerKey.FindMeQrBackground -> t("Фон QR", "QR background")
            StylePickerKey.FindMeButtons -> t("Кнопки", "Buttons")
            StylePickerKey.ChatHeader -> t("Шапка", "Header")
            StylePickerKey.ChatName -> t("Имя", "Name")
            StylePickerKey.ChatStatus -> t("Статус", "Status")
            StylePickerKey.ChatInput -> t("Поле ввода", "Input field")
            StylePickerKey.ChatMyBubble -> t("Мои сообщения", "My bubbles")
            StylePickerKey.ChatMyText -> t("Мой текст", "My text")
            StylePickerKey.ChatPeerBubble -> t("Сообщения собеседника", "Peer bubbles")
            StylePickerKey.ChatPeerText -> t("Текст собеседника", "Peer text")
            StylePickerKey.ChatFont -> t("Шрифт", "Font")
        }
        // The subtitle is always empty; the section row shows the chosen option's title in its
        // place.
        return StylePickerSpec(key, title, "")
    }
}
