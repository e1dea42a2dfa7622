/*
 * Supplies the user-visible text for the find-me, token, Whisper and chat-type screens in Russian
 * or English. Every accessor passes a Russian and an English literal to choose, which returns one
 * of them based on a locale's language code. Each accessor takes an optional Locale. When it is
 * left out, the current JVM default locale is read at that moment, so a change to the default
 * shows up on the next call without rebuilding anything. The object holds no mutable state, so its
 * members can be called in any order.
 */
package com.melrarix.app.ui.findme

import java.util.Locale

object FindMeL10n {
    /**
     * Private helper named like the type. Inside this object, a bare Locale() in a default
     * argument resolves to this function rather than a constructor. Kotlin evaluates default
     * arguments on every call, so each accessor called without a locale reads Locale.getDefault()
     * afresh instead of caching the value from first use.
     */
    private fun Locale(): Locale = Locale.getDefault()
    /**
     * Picks the Russian text only when the language code starts with "ru"; every other language
     * falls back to English, so a third language would need another branch here. The lowercase
     * call is pinned to Locale.US so that case mapping cannot vary with the active locale. For
     * example, Locale("ru", "RU") gives "ru" and returns the ru argument, while Locale("de") gives
     * "de" and returns en. Both strings are built by the caller before the check, so interpolation
     * in either one always runs.
     */
    fun choose(ru: String, en: String, locale: Locale = Locale()): String = if (locale.language.lowercase(Locale.US).startsWith("ru")) ru else en

    /**
     * The two variants are identical here, as they are for the other product names and the code
     * placeholder. Routing them through choose anyway keeps every accessor's signature and locale
     * handling uniform.
     */
    fun title(locale: Locale = Locale()): String = choose("Whisper", "Whisper", locale)
    fun modeProfile(locale: Locale = Locale()): String = choose("Ник", "Profile", locale)
    fun modeToken(locale: Locale = Locale()): String = choose("Токен", "Token", locale)
    fun scanQr(locale: Locale = Locale()): String = choose("Сканировать QR-код", "Scan QR code", locale)
    fun scanCode(locale: Locale = Locale()): String = choose("Сканировать код", "Scan code", locale)
    fun manualCode(locale: Locale = Locale()): String = choose("Ввести код", "Enter code", locale)
    fun manualCodeHint(locale: Locale = Locale()): String = choose("Отсканируйте или введите код, затем выберите облачный или защищённый тип чата.", "Scan or enter a code, then choose a cloud or protected chat type.", locale)
    fun tokenHint(locale: Locale = Locale()): String = choose("Покажите токен или QR, чтобы быстро создать чат по коду.", "Show the token or QR to quickly create a chat by code.", locale)
    fun profileHint(locale: Locale = Locale()): String = choose("Откройте камеру на другом устройстве и отсканируйте QR, чтобы перейти в профиль.", "Open the camera on another device and scan the QR to open the profile.", locale)
    fun whisperAction(locale: Locale = Locale()): String = choose("Создать чат Whisper", "Create Whisper chat", locale)
    fun whisperHint(locale: Locale = Locale()): String = choose("Откройте режимы Whisper и выберите, как должен работать защищённый чат.", "Open Whisper modes and choose how the protected chat should work.", locale)
    fun whisperIntroTitle(locale: Locale = Locale()): String = choose("KSMP Whisper", "KSMP Whisper", locale)
    /**
     * The Russian and English bodies carry the same claims, so a wording change in one should be
     * mirrored in the other to keep the two languages consistent.
     */
    fun whisperIntroBody(locale: Locale = Locale()): String = choose("KSMP Whisper — защищённый режим чата. Он создаёт чат только после подтверждения и хранит ключи локально на устройствах участников.", "KSMP Whisper is a protected chat mode. It creates a chat only after confirmation and stores keys locally on participant devices.", locale)
    fun whisperIntroEssentials(locale: Locale = Locale()): String = choose("Что важно знать", "What matters", locale)
    fun whisperIntroModes(locale: Locale = Locale()): String = choose("Режимы", "Modes", locale)
    fun whisperIntroConfirm(locale: Locale = Locale()): String = choose("Я прочитал(а) и понимаю особенности Whisper.", "I have read and understand how Whisper works.", locale)
    fun whisperIntroHide(locale: Locale = Locale()): String = choose("Больше не показывать", "Do not show again", locale)
    fun whisperIntroContinue(locale: Locale = Locale()): String = choose("Продолжить", "Continue", locale)
    fun whisperIntroKsmpTitle(locale: Locale = Locale()): String = choose("KSMP Whisper", "KSMP Whisper", locale)
    fun whisperIntroKsmpBody(locale: Locale = Locale()): String = choose("Защищённый режим чата с обязательным подтверждением.", "Protected chat mode with required confirmation.", locale)
    fun whisperIntroLocalKeysTitle(locale: Locale = Locale()): String = choose("Ключи локально", "Keys stay local", locale)
    fun whisperIntroLocalKeysBody(locale: Locale = Locale()): String = choose("Секреты сохраняются только на устройствах участников.", "Secrets are stored only on participant devices.", locale)
    fun whisperIntroConsentTitle(locale: Locale = Locale()): String = choose("Взаимное согласие", "Mutual consent", locale)
    fun whisperIntroConsentBody(locale: Locale = Locale()): String = choose("Чат появляется только после подтверждения обоих участников.", "The chat appears only after both participants confirm.", locale)
    fun whisperModeSheetTitle(locale: Locale = Locale()): String = choose("Режим Whisper", "Whisper mode", locale)
    /**
     * The buffered and ZeroStore title/body pairs differ only in what happens when the peer is
     * offline: up to 72 hours of encrypted storage versus no delivery. Edit both pairs together so
     * the two descriptions stay parallel.
     */
    fun whisperModeBufferedTitle(locale: Locale = Locale()): String = choose("Временное хранение", "Buffered mode", locale)
    fun whisperModeBufferedBody(locale: Locale = Locale()): String = choose("Оба онлайн — доставка сразу. Если собеседник оффлайн, сервер хранит сообщения в зашифрованном виде до 72 часов.", "When both are online messages are delivered instantly. If the peer is offline, the server stores encrypted messages for up to 72 hours.", locale)
    fun whisperModeZeroStoreTitle(locale: Locale = Locale()): String = choose("ZeroStore", "ZeroStore", locale)
    fun whisperModeZeroStoreBody(locale: Locale = Locale()): String = choose("Оба онлайн — доставка сразу. Если собеседник оффлайн, сообщение не будет доставлено. Сервер ничего не хранит.", "When both are online messages are delivered instantly. If the peer is offline, the message is not delivered. The server stores nothing.", locale)
    fun whisperEnterCodeTitle(locale: Locale = Locale()): String = choose("Введите код Whisper", "Enter Whisper code", locale)
    fun whisperEnterCodeSend(locale: Locale = Locale()): String = choose("Создать чат", "Create chat", locale)
    /**
     * The label, the info line and the IronCircle caveat below form one group of text, and the
     * caveat says the option does not apply in that mode. Any change to auto-accept behaviour
     * should be reflected in all three strings.
     */
    fun autoAccept(locale: Locale = Locale()): String = choose("Автоматически принимать запросы", "Automatically accept requests", locale)
    fun autoAcceptInfo(locale: Locale = Locale()): String = choose("Если опция включена, cloud-чат по токену может создаться сразу без ручного подтверждения.", "If enabled, a cloud chat by token may be created right away without manual approval.", locale)
    fun autoAcceptIronCircle(locale: Locale = Locale()): String = choose("При включённом KSMP IronCircle эта опция не применяется: чат создаётся только после взаимного запроса.", "With KSMP IronCircle enabled this option does not apply: the chat is created only after a mutual request.", locale)
    fun tokenTitle(locale: Locale = Locale()): String = choose("Номер токена", "Token number", locale)
    fun tokenEmpty(locale: Locale = Locale()): String = choose("Сгенерируйте токен, чтобы создать чат по коду.", "Generate a token to create a chat by code.", locale)
    fun tokenGenerate(locale: Locale = Locale()): String = choose("Сгенерировать код", "Generate code", locale)
    fun tokenGenerating(locale: Locale = Locale()): String = choose("Генерируем…", "Generating…", locale)
    fun dialogCodeTitle(locale: Locale = Locale()): String = choose("Введите код", "Enter code", locale)
    /**
     * The placeholder is returned unchanged in both languages because it is a format sample rather
     * than prose.
     */
    fun dialogCodePlaceholder(locale: Locale = Locale()): String = choose("K-0000-000-XX", "K-0000-000-XX", locale)
    fun dialogCheck(locale: Locale = Locale()): String = choose("Проверить", "Check", locale)
    fun dialogSend(locale: Locale = Locale()): String = choose("Отправить запрос", "Send request", locale)
    fun dialogCancel(locale: Locale = Locale()): String = choose("Отмена", "Cancel", locale)
    /**
     * codeInvalid and codeNotFound are separate messages, which lets a caller tell a malformed
     * code apart from a well-formed code that matched no user.
     */
    fun codeInvalid(locale: Locale = Locale()): String = choose("Неверный код.", "Invalid code.", locale)
    fun codeNotFound(locale: Locale = Locale()): String = choose("Пользователь по коду не найден.", "No user found for this code.", locale)
    fun codeResolved(locale: Locale = Locale()): String = choose("Пользователь найден", "User found", locale)
    fun requestSent(locale: Locale = Locale()): String = choose("Запрос отправлен.", "Request sent.", locale)
    fun chatCreated(locale: Locale = Locale()): String = choose("Чат создан. Он появится в списке чатов.", "Chat created. It will appear in the chats list.", locale)
    fun e2eChatCreated(locale: Locale = Locale()): String = choose("Защищённый чат создан.", "Protected chat created.", locale)
    fun scannerLater(locale: Locale = Locale()): String = choose("QR-сканер для Android подтяну следующим проходом.", "QR scanner for Android will be added in the next pass.", locale)
    fun whisperLater(locale: Locale = Locale()): String = choose("Whisper-pairing и защищённые режимы перенесу следующим отдельным проходом.", "Whisper pairing and protected modes will be ported in the next dedicated pass.", locale)
    /**
     * The when is an expression with no else branch, so the compiler requires these three branches
     * to cover every State value. Adding a value to ProfileNearbyService.State breaks compilation
     * here until a matching string pair is added.
     */
    fun nearbyState(state: ProfileNearbyService.State, locale: Locale = Locale()): String = when (state) {
        ProfileNearbyService.State.IDLE -> choose("Поиск рядом выключен", "Nearby search is off", locale)
        ProfileNearbyService.State.ACTIVE -> choose("Ищем людей рядом…", "Looking for people nearby…", locale)
        ProfileNearbyService.State.ERROR -> choose("Поиск рядом недоступен", "Nearby search is unavailable", locale)
    }
    /**
     * The name is interpolated as given into both variants. Since choose receives both strings
     * already built, the caller's value appears unchanged whichever language is picked.
     */
    fun nearbyUser(name: String, locale: Locale = Locale()): String = choose("Рядом: $name", "Nearby: $name", locale)
    fun shareTitle(locale: Locale = Locale()): String = choose("Поделиться профилем", "Share profile", locale)
    fun copyLink(locale: Locale = Locale()): String = choose("Скопировать ссылку", "Copy link", locale)
    fun copied(locale: Locale = Locale()): String = choose("Скопировано", "Copied", locale)
    fun noticeTitle(locale: Locale = Locale()): String = choose("Почти готово", "Almost there", locale)
    fun close(locale: Locale = Locale()): String = choose("Закрыть", "Close", locale)
    fun loading(locale: Locale = Locale()): String = choose("Подготавливаем экран…", "Preparing the screen…", locale)
    fun chatTypeNav(locale: Locale = Locale()): String = choose("Тип чата", "Chat type", locale)
    fun chatTypeTitle(locale: Locale = Locale()): String = choose("Какой чат создать?", "What kind of chat should be created?", locale)
    /**
     * The subtitle names exactly two modes, cloud and E2E. It matches the cloudChat and e2eChat
     * title, body and footnote accessors below, so adding a mode means updating this count as
     * well.
     */
    fun chatTypeSubtitle(locale: Locale = Locale()): String = choose("Для чатов по токену доступны два режима: обычный облачный чат и защищённый E2E-чат без доступа сервера к содержимому переписки.", "Two modes are available for token chats: a regular cloud chat and a protected E2E chat without server access to message contents.", locale)
    fun cloudChatTitle(locale: Locale = Locale()): String = choose("Облачный чат", "Cloud chat", locale)
    fun cloudChatBody(locale: Locale = Locale()): String = choose("Шифрование применяется только на транспорте. Сообщения и медиа не E2E и доступны серверу.", "Encryption is applied only on transport. Messages and media are not E2E and are accessible to the server.", locale)
    fun cloudChatFootnote(locale: Locale = Locale()): String = choose("История доступна на других ваших устройствах и после переустановки приложения.", "History is available on your other devices and after reinstalling the app.", locale)
    fun e2eChatTitle(locale: Locale = Locale()): String = choose("Защищённый E2E чат", "Protected E2E chat", locale)
    /**
     * The 72-hour figure here repeats the one in whisperModeBufferedBody. The two texts should
     * change together if that retention period is ever edited.
     */
    fun e2eChatBody(locale: Locale = Locale()): String = choose("Содержимое недоступно серверу. Если собеседник оффлайн, сообщения хранятся на сервере до 72 часов только в зашифрованном виде.", "Content is inaccessible to the server. If the peer is offline, messages are stored on the server for up to 72 hours only in encrypted form.", locale)
    fun e2eChatFootnote(locale: Locale = Locale()): String = choose("Если оба онлайн, сообщения не хранятся на сервере вообще. После потери или очистки устройства чат не восстановить.", "If both are online, messages are not stored on the server at all. After losing or wiping the device, the chat cannot be restored.", locale)
    /**
     * There are separate failure messages for the cloud request and the protected chat, so each
     * chat-type path can report its own error text rather than a shared one.
     */
    fun cloudChatSendFailed(locale: Locale = Locale()): String = choose("Не удалось отправить запрос", "Failed to send request", locale)
    fun e2eChatSendFailed(locale: Locale = Locale()): String = choose("Не удалось создать защищённый чат", "Failed to create protected chat", locale)
}
