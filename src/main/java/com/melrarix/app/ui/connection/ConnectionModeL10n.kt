/*
 * Supplies the Russian and English interface text for the connection-mode screens: the startup
 * picker, reserve server settings, custom proxy fields, transport mode, and the dialog that
 * describes the active mode. Almost every function passes a Russian and an English string to
 * choose, which picks Russian when the locale's language code starts with "ru" and English for any
 * other language. The locale comes from the JVM default on each call unless the caller passes one.
 * The object therefore keeps no state, and its functions can be called in any order. Functions
 * that take a verification state, reserve profile, transport mode, startup mode or session store
 * first use that value to pick a string pair, and only then pick the language.
 */
package com.melrarix.app.ui.connection

import com.melrarix.app.core.session.ReserveTransportProfile
import com.melrarix.app.core.session.ReserveTunnelTransportMode
import com.melrarix.app.core.session.SessionStore
import com.melrarix.app.core.session.StartupConnectionMode
import java.util.Locale

/**
 * A stateless singleton marked internal, so only code in the same module can call it. Supporting a
 * third language means changing choose and the two-string shape of every function. The Failed
 * branch of statusMessage is the one place that returns text without going through choose.
 */
internal object ConnectionModeL10n {
    /**
     * This function is the default value of every locale parameter, so Locale.getDefault() is read
     * again on each call that leaves locale out. A change to the default locale therefore shows up
     * on the next call, and there is no cache to clear.
     */
    private fun locale(): Locale = Locale.getDefault()

    /**
     * Lowercases the language code with Locale.US so the result does not depend on the default
     * locale's casing rules, then checks the prefix. Locale("ru", "RU") gives "ru" and returns ru.
     * Locale("uk") gives "uk" and returns en. A locale with an empty language code also returns
     * en. Every non-Russian language, not only English, gets the English string.
     */
    fun choose(ru: String, en: String, locale: Locale = locale()): String {
        return if (locale.language.lowercase(Locale.US).startsWith("ru")) ru else en
    }

    fun startupTitle(locale: Locale = locale()): String = choose(
        ru = "Как войти в Melrarix",
        en = "How to enter Melrarix",
        locale = locale,
    )

    /**
     * The text says only the normal channel is available only when both flags are false. If either
     * flag is true, the generic prompt to choose is returned. For example, hasReserve = false with
     * hasEnhanced = true gives the "choose" prompt, not the "only normal" one.
     */
    fun startupSubtitle(
        hasReserve: Boolean,
        hasEnhanced: Boolean,
        locale: Locale = locale(),
    ): String {
        if (!hasReserve && !hasEnhanced) {
            return choose(
                ru = "Сейчас доступен обычный канал.",
                en = "Only the normal channel is available right now.",
                locale = locale,
            )
        }
        return choose(
            ru = "Выберите подходящий способ входа.",
            en = "Choose the preferred connection path.",
            locale = locale,
        )
    }

    /**
     * The title and subtitle pairs for the three picker entries (normal, reserve and enhanced) are
     * fixed pairs with no branching. Each one only varies by language.
     */
    fun normalChannelTitle(locale: Locale = locale()): String = choose(
        ru = "Обычный канал",
        en = "Normal channel",
        locale = locale,
    )

    fun normalChannelSubtitle(locale: Locale = locale()): String = choose(
        ru = "Прямое подключение",
        en = "Direct connection",
        locale = locale,
    )

    fun reserveChannelTitle(locale: Locale = locale()): String = choose(
        ru = "Резервный канал",
        en = "Reserve channel",
        locale = locale,
    )

    fun reserveChannelSubtitle(locale: Locale = locale()): String = choose(
        ru = "Отдельный маршрут для входа, сообщений и звонков",
        en = "Separate route for login, messages and calls",
        locale = locale,
    )

    fun enhancedChannelTitle(locale: Locale = locale()): String = choose(
        ru = "Усиленный режим",
        en = "Enhanced mode",
        locale = locale,
    )

    fun enhancedChannelSubtitle(locale: Locale = locale()): String = choose(
        ru = "Дополнительный маршрут Melrarix для сетей с жёсткой фильтрацией",
        en = "Extra Melrarix route for heavily filtered networks",
        locale = locale,
    )

    /**
     * The wording of this title matches the settings destination named at the end of every
     * modeMessage text, in both languages. If it is renamed, those six strings must change too.
     */
    fun reserveSettingsTitle(locale: Locale = locale()): String = choose(
        ru = "Резервный вход",
        en = "Reserve connection",
        locale = locale,
    )

    /**
     * These button labels carry no logic. They still go through choose so that the language rule
     * stays in one function.
     */
    fun cancel(locale: Locale = locale()): String = choose(
        ru = "Отмена",
        en = "Cancel",
        locale = locale,
    )

    fun done(locale: Locale = locale()): String = choose(
        ru = "Готово",
        en = "Done",
        locale = locale,
    )

    fun save(locale: Locale = locale()): String = choose(
        ru = "Сохранить",
        en = "Save",
        locale = locale,
    )

    fun chooseAgain(locale: Locale = locale()): String = choose(
        ru = "Выбрать режим заново",
        en = "Choose mode again",
        locale = locale,
    )

    fun ok(locale: Locale = locale()): String = choose(
        ru = "Ок",
        en = "OK",
        locale = locale,
    )

    fun openSettings(locale: Locale = locale()): String = choose(
        ru = "Перейти в настройки",
        en = "Open settings",
        locale = locale,
    )

    /**
     * The section headers are written in upper case in both languages, not uppercased at runtime.
     * As a result, no case conversion here depends on the locale.
     */
    fun statusSection(locale: Locale = locale()): String = choose(
        ru = "СТАТУС",
        en = "STATUS",
        locale = locale,
    )

    fun startupModeSection(locale: Locale = locale()): String = choose(
        ru = "РЕЖИМ ЗАПУСКА",
        en = "STARTUP MODE",
        locale = locale,
    )

    fun reserveServerSection(locale: Locale = locale()): String = choose(
        ru = "РЕЗЕРВНЫЙ СЕРВЕР",
        en = "RESERVE SERVER",
        locale = locale,
    )

    fun reserveModeSection(locale: Locale = locale()): String = choose(
        ru = "РЕЗЕРВНЫЙ РЕЖИМ",
        en = "RESERVE MODE",
        locale = locale,
    )

    fun enhancedSection(locale: Locale = locale()): String = choose(
        ru = "УСИЛЕННЫЙ РЕЖИМ",
        en = "ENHANCED MODE",
        locale = locale,
    )

    fun connectionModeSection(locale: Locale = locale()): String = choose(
        ru = "РЕЖИМ ПОДКЛЮЧЕНИЯ",
        en = "CONNECTION MODE",
        locale = locale,
    )

    /**
     * The title and subtitle for the startup-mode setting describe two actions: pinning a mode, or
     * reopening the picker that startupTitle and startupSubtitle head.
     */
    fun startupModeTitle(locale: Locale = locale()): String = choose(
        ru = "В каком режиме запускать приложение",
        en = "How the app should launch",
        locale = locale,
    )

    fun startupModeSubtitle(locale: Locale = locale()): String = choose(
        ru = "Можно сразу закрепить нужный режим или заново открыть экран выбора подключения.",
        en = "You can pin a startup mode right away or reopen the connection picker.",
        locale = locale,
    )

    /**
     * A when used as an expression with no else branch compiles only if it covers every
     * ReserveConnectionVerificationState. A new state therefore fails to compile here and in
     * statusMessage until both get a branch. The five single states are matched by equality.
     * Failed is matched with is because its instances carry data.
     */
    fun statusTitle(
        state: ReserveConnectionVerificationState,
        locale: Locale = locale(),
    ): String = when (state) {
        ReserveConnectionVerificationState.Disabled -> choose(
            ru = "Резервный сервер выключен",
            en = "Reserve server is disabled",
            locale = locale,
        )
        ReserveConnectionVerificationState.BuiltIn -> choose(
            ru = "Резервный сервер Melrarix готов",
            en = "Melrarix reserve server is ready",
            locale = locale,
        )
        // This is the only title that states the required format (an https address). The matching
        // statusMessage branch gives advice on where to take the address instead.
        ReserveConnectionVerificationState.InvalidFormat -> choose(
            ru = "Нужен адрес в формате https://...",
            en = "Address must be in https://... format",
            locale = locale,
        )
        ReserveConnectionVerificationState.Checking -> choose(
            ru = "Проверяем резервный сервер",
            en = "Checking reserve server",
            locale = locale,
        )
        ReserveConnectionVerificationState.Verified -> choose(
            ru = "Резервный сервер подтверждён",
            en = "Reserve server verified",
            locale = locale,
        )
        is ReserveConnectionVerificationState.Failed -> choose(
            ru = "Резервный сервер не прошёл проверку",
            en = "Reserve server did not pass verification",
            locale = locale,
        )
    }

    /**
     * Uses the same branches as statusTitle, so a title and its message always describe the same
     * state. For Failed, the text is state.message exactly as stored. It is returned without going
     * through choose, so the locale argument has no effect in that branch, and the language is
     * whatever the code that built the Failed value used.
     */
    fun statusMessage(
        state: ReserveConnectionVerificationState,
        locale: Locale = locale(),
    ): String = when (state) {
        ReserveConnectionVerificationState.Disabled -> choose(
            ru = "Если включить резервный сервер, приложение сможет использовать отдельный вход Melrarix.",
            en = "If enabled, the app will be able to use a separate Melrarix reserve entry.",
            locale = locale,
        )
        ReserveConnectionVerificationState.BuiltIn -> choose(
            ru = "Встроенный резервный сервер Melrarix готов к использованию.",
            en = "Built-in Melrarix reserve server is ready to use.",
            locale = locale,
        )
        ReserveConnectionVerificationState.InvalidFormat -> choose(
            ru = "Если вводите адрес вручную, используйте только адрес с сайта reserve.example/reserved.",
            en = "If you enter the address manually, only use an address from reserve.example/reserved.",
            locale = locale,
        )
        // Checking and Verified describe a response test on the address. The wording tells the
        // user the address is being compared against a real reserve server, not just parsed.
        ReserveConnectionVerificationState.Checking -> choose(
            ru = "Проверяем, что адрес отвечает как настоящий резервный сервер Melrarix.",
            en = "We are checking that the address responds as a real Melrarix reserve server.",
            locale = locale,
        )
        ReserveConnectionVerificationState.Verified -> choose(
            ru = "Этот адрес отвечает как резервный сервер Melrarix.",
            en = "This address responds as a Melrarix reserve server.",
            locale = locale,
        )
        is ReserveConnectionVerificationState.Failed -> state.message
    }

    /**
     * The toggle's title and subtitle name the same three uses (login, messages and calls) as
     * reserveChannelSubtitle. Keep the wording of all three aligned.
     */
    fun reserveToggleTitle(locale: Locale = locale()): String = choose(
        ru = "Включить резервный вход",
        en = "Enable reserve entry",
        locale = locale,
    )

    fun reserveToggleSubtitle(locale: Locale = locale()): String = choose(
        ru = "Использовать отдельный адрес для входа, сообщений и звонков.",
        en = "Use a separate address for login, messages and calls.",
        locale = locale,
    )

    fun reserveAddressTitle(locale: Locale = locale()): String = choose(
        ru = "Адрес резервного сервера",
        en = "Reserve server address",
        locale = locale,
    )

    /**
     * The subtitle, placeholder and note all repeat the same advice about where to take a manual
     * address, in slightly different wording. A change to that advice has to be made in all three,
     * and in statusMessage for InvalidFormat.
     */
    fun reserveAddressSubtitle(locale: Locale = locale()): String = choose(
        ru = "Если вводите адрес вручную, берите его только с сайта reserve.example/reserved.",
        en = "If you enter the address manually, only take it from reserve.example/reserved.",
        locale = locale,
    )

    fun reserveAddressPlaceholder(locale: Locale = locale()): String = choose(
        ru = "Адрес с сайта reserve.example/reserved",
        en = "Address from reserve.example/reserved",
        locale = locale,
    )

    /**
     * Tells the user that an empty field means the built-in reserve entry. Keep this sentence in
     * step with how an empty address is actually handled when the reserve transport is set up.
     */
    fun reserveAddressNote(locale: Locale = locale()): String = choose(
        ru = "Если поле оставить пустым, будет использован встроенный резервный вход Melrarix. Ручной адрес берите только с сайта reserve.example/reserved.",
        en = "If the field is empty, the built-in Melrarix reserve entry will be used. Only use a manual address from reserve.example/reserved.",
        locale = locale,
    )

    /**
     * These are the labels for choosing between the basic reserve and the V2 tunnel profile. The
     * V2 one is explained as a separate tunnel over either the built-in route or the user's proxy.
     */
    fun reserveProfileTitle(locale: Locale = locale()): String = choose(
        ru = "Путь резерва",
        en = "Reserve path",
        locale = locale,
    )

    fun reserveProfileSubtitle(locale: Locale = locale()): String = choose(
        ru = "Базовый резерв использует текущий рабочий путь Melrarix. KSMP Tunnel V2 поднимает отдельный KSMP-туннель поверх встроенного маршрута Melrarix или вашего прокси.",
        en = "Basic reserve uses the current working Melrarix path. KSMP Tunnel V2 establishes a separate KSMP tunnel over the built-in Melrarix route or your proxy.",
        locale = locale,
    )

    fun reserveProfileBasic(locale: Locale = locale()): String = choose(
        ru = "Базовый",
        en = "Basic",
        locale = locale,
    )

    /**
     * The string is the same in both languages. It still goes through choose, so all label
     * functions share one shape and a translation can be added later without changing callers.
     */
    fun reserveProfileV2(locale: Locale = locale()): String = choose(
        ru = "KSMP V2",
        en = "KSMP V2",
        locale = locale,
    )

    /**
     * This title and subtitle introduce the choice of outer hop for V2. The two short labels
     * below, and the longer title and subtitle pairs after them, describe the same two options.
     */
    fun reserveV2ProxySourceTitle(locale: Locale = locale()): String = choose(
        ru = "Внешний прокси KSMP V2",
        en = "KSMP V2 outer proxy",
        locale = locale,
    )

    fun reserveV2ProxySourceSubtitle(locale: Locale = locale()): String = choose(
        ru = "Для KSMP V2 можно использовать встроенный маршрут Melrarix или свой внешний прокси как outer hop.",
        en = "KSMP V2 can use the built-in Melrarix route or your own external proxy as the outer hop.",
        locale = locale,
    )

    fun reserveV2BuiltInProxyShort(locale: Locale = locale()): String = choose(
        ru = "Melrarix",
        en = "Melrarix",
        locale = locale,
    )

    fun reserveV2CustomProxyShort(locale: Locale = locale()): String = choose(
        ru = "Свой",
        en = "Custom",
        locale = locale,
    )

    fun reserveV2BuiltInProxyTitle(locale: Locale = locale()): String = choose(
        ru = "Встроенный маршрут Melrarix",
        en = "Built-in Melrarix route",
        locale = locale,
    )

    fun reserveV2BuiltInProxySubtitle(locale: Locale = locale()): String = choose(
        ru = "KSMP Tunnel V2 идёт через встроенный маршрут Melrarix, но внутри поднимает отдельный KSMP-туннель. Это не то же самое, что базовый резерв.",
        en = "KSMP Tunnel V2 uses the built-in Melrarix route, but establishes a separate KSMP tunnel inside it. This is not the same as the basic reserve path.",
        locale = locale,
    )

    fun reserveV2CustomProxyTitle(locale: Locale = locale()): String = choose(
        ru = "Свой внешний прокси",
        en = "Custom outer proxy",
        locale = locale,
    )

    fun reserveV2CustomProxySubtitle(locale: Locale = locale()): String = choose(
        ru = "Внешний hop задаёте вы, а внутри уже поднимется KSMP Tunnel V2.",
        en = "You provide the outer hop, and KSMP Tunnel V2 is established inside it.",
        locale = locale,
    )

    /**
     * This note, the username subtitle and the password subtitle together state the proxy
     * authentication guidance: basic auth over HTTPS CONNECT, and SOCKS5 without credentials. Edit
     * them together so they do not contradict each other.
     */
    fun reserveV2CustomProxyNote(locale: Locale = locale()): String = choose(
        ru = "Для Android custom proxy уже пойдёт в websocket path KSMP V2. HTTPS CONNECT с basic auth поддерживается, SOCKS5 лучше использовать без логина и пароля.",
        en = "On Android the custom proxy already applies to the KSMP V2 websocket path. HTTPS CONNECT with basic auth is supported; SOCKS5 is best used without username and password.",
        locale = locale,
    )

    /**
     * The two protocol labels are identical in both languages. They are the option names for the
     * outer transport that the protocol subtitle describes.
     */
    fun reserveCustomProxyProtocolTitle(locale: Locale = locale()): String = choose(
        ru = "Тип прокси",
        en = "Proxy type",
        locale = locale,
    )

    fun reserveCustomProxyProtocolSubtitle(locale: Locale = locale()): String = choose(
        ru = "Внешний тип транспорта. Внутри всё равно будет идти KSMP Tunnel V2.",
        en = "The outer transport type. KSMP Tunnel V2 still runs inside it.",
        locale = locale,
    )

    fun reserveCustomProxyProtocolHttps(locale: Locale = locale()): String = choose(
        ru = "HTTPS",
        en = "HTTPS",
        locale = locale,
    )

    fun reserveCustomProxyProtocolSocks(locale: Locale = locale()): String = choose(
        ru = "SOCKS5",
        en = "SOCKS5",
        locale = locale,
    )

    fun reserveCustomProxyHostTitle(locale: Locale = locale()): String = choose(
        ru = "Хост прокси",
        en = "Proxy host",
        locale = locale,
    )

    fun reserveCustomProxyHostSubtitle(locale: Locale = locale()): String = choose(
        ru = "Адрес вашего внешнего прокси.",
        en = "Address of your external proxy.",
        locale = locale,
    )

    /**
     * The host, port, username and password placeholders are sample values that are the same in
     * both languages. They are shown in empty fields and are never used as defaults by this
     * object.
     */
    fun reserveCustomProxyHostPlaceholder(locale: Locale = locale()): String = choose(
        ru = "proxy.example.com",
        en = "proxy.example.com",
        locale = locale,
    )

    fun reserveCustomProxyPortTitle(locale: Locale = locale()): String = choose(
        ru = "Порт прокси",
        en = "Proxy port",
        locale = locale,
    )

    /**
     * These example port numbers are only hint text. Nothing here checks or limits the port the
     * user enters.
     */
    fun reserveCustomProxyPortSubtitle(locale: Locale = locale()): String = choose(
        ru = "Например 443, 8443, 1080 или 2087.",
        en = "For example 443, 8443, 1080, or 2087.",
        locale = locale,
    )

    fun reserveCustomProxyPortPlaceholder(locale: Locale = locale()): String = choose(
        ru = "443",
        en = "443",
        locale = locale,
    )

    fun reserveCustomProxyUsernameTitle(locale: Locale = locale()): String = choose(
        ru = "Логин",
        en = "Username",
        locale = locale,
    )

    fun reserveCustomProxyUsernameSubtitle(locale: Locale = locale()): String = choose(
        ru = "Необязательно. Для HTTPS CONNECT basic auth поддерживается.",
        en = "Optional. HTTPS CONNECT basic auth is supported.",
        locale = locale,
    )

    fun reserveCustomProxyUsernamePlaceholder(locale: Locale = locale()): String = choose(
        ru = "user",
        en = "user",
        locale = locale,
    )

    fun reserveCustomProxyPasswordTitle(locale: Locale = locale()): String = choose(
        ru = "Пароль",
        en = "Password",
        locale = locale,
    )

    fun reserveCustomProxyPasswordSubtitle(locale: Locale = locale()): String = choose(
        ru = "Необязательно. Для SOCKS5 на Android лучше оставить пустым.",
        en = "Optional. For SOCKS5 on Android it is best left empty.",
        locale = locale,
    )

    fun reserveCustomProxyPasswordPlaceholder(locale: Locale = locale()): String = choose(
        ru = "password",
        en = "password",
        locale = locale,
    )

    /**
     * Only KSMP_TUNNEL_V2 has its own text. The else branch covers every other
     * ReserveTransportProfile value, including any added later, which will show as the basic
     * reserve path instead of failing to compile.
     */
    fun reserveProfileCurrentTitle(
        profile: ReserveTransportProfile,
        locale: Locale = locale(),
    ): String = when (profile) {
        ReserveTransportProfile.KSMP_TUNNEL_V2 -> choose(
            ru = "KSMP Tunnel V2",
            en = "KSMP Tunnel V2",
            locale = locale,
        )
        else -> choose(
            ru = "Базовый резервный путь",
            en = "Basic reserve path",
            locale = locale,
        )
    }

    /**
     * Uses the same KSMP_TUNNEL_V2 versus else split as reserveProfileCurrentTitle, so the
     * subtitle always matches the title shown above it.
     */
    fun reserveProfileCurrentSubtitle(
        profile: ReserveTransportProfile,
        locale: Locale = locale(),
    ): String = when (profile) {
        ReserveTransportProfile.KSMP_TUNNEL_V2 -> choose(
            ru = "Новый KSMP-туннель с мультиплексом поверх встроенного маршрута Melrarix или вашего прокси.",
            en = "New KSMP tunnel with multiplex over the built-in Melrarix route or your proxy.",
            locale = locale,
        )
        else -> choose(
            ru = "Используется текущий рабочий резервный маршрут через старый proxy path.",
            en = "The current working reserve route through the old proxy path is used.",
            locale = locale,
        )
    }

    /**
     * The third function with the same profile split. The V2 note says the other modes never
     * switch to it on their own, and the basic note says normal mode shares its route.
     */
    fun reserveProfileNote(
        profile: ReserveTransportProfile,
        locale: Locale = locale(),
    ): String = when (profile) {
        ReserveTransportProfile.KSMP_TUNNEL_V2 -> choose(
            ru = "Новый защищённый резерв. Базовый резерв и обычный режим на него не переключаются автоматически.",
            en = "New protected reserve path. Basic reserve and normal mode do not switch to it automatically.",
            locale = locale,
        )
        else -> choose(
            ru = "Рекомендуется для стабильного текущего прод-режима. Обычный режим остаётся на этом же пути.",
            en = "Recommended for the stable current production path. Normal mode stays on this same route.",
            locale = locale,
        )
    }

    /**
     * The toggle title and subtitle for whether the enhanced option appears at all. Compare the
     * hasEnhanced flag that startupSubtitle takes.
     */
    fun enhancedToggleTitle(locale: Locale = locale()): String = choose(
        ru = "Показывать усиленный режим",
        en = "Show enhanced mode",
        locale = locale,
    )

    fun enhancedToggleSubtitle(locale: Locale = locale()): String = choose(
        ru = "Добавляет дополнительный способ входа для сетей с сильной фильтрацией.",
        en = "Adds an extra login method for strongly filtered networks.",
        locale = locale,
    )

    /**
     * The advice to prefer the basic reserve when it is stable also appears in the RESERVE_TUNNEL
     * branch of modeMessage. Keep the two consistent.
     */
    fun enhancedNote(locale: Locale = locale()): String = choose(
        ru = "Если обычный резерв уже работает стабильно, лучше использовать его. Усиленный режим нужен только для сетей, где прямой маршрут режется или постоянно сбрасывается.",
        en = "If the normal reserve path is already stable, it is better to use it. Enhanced mode is only needed when the direct path is blocked or constantly reset.",
        locale = locale,
    )

    /**
     * The transport-mode header and subtitle frame a two-way choice, and the labels below name its
     * two options. Direct has the same label in both languages.
     */
    fun transportModeTitle(locale: Locale = locale()): String = choose(
        ru = "Режим транспорта",
        en = "Transport mode",
        locale = locale,
    )

    fun transportModeSubtitle(locale: Locale = locale()): String = choose(
        ru = "Direct лучше по скорости и задержке. Усиленный режим использует более защищённый маршрут Melrarix для сетей, где обычный путь режется или часто сбрасывается.",
        en = "Direct is better for speed and latency. Enhanced mode uses a more protected Melrarix route for networks where the regular path is blocked or often reset.",
        locale = locale,
    )

    fun transportDirect(locale: Locale = locale()): String = choose(
        ru = "Direct",
        en = "Direct",
        locale = locale,
    )

    fun transportEnhanced(locale: Locale = locale()): String = choose(
        ru = "Усиленный режим",
        en = "Enhanced mode",
        locale = locale,
    )

    /**
     * Only ENHANCED gets the enhanced wording. Every other ReserveTunnelTransportMode value,
     * including any added later, is shown as the direct route.
     */
    fun currentPathTitle(
        mode: ReserveTunnelTransportMode,
        locale: Locale = locale(),
    ): String = when (mode) {
        ReserveTunnelTransportMode.ENHANCED -> choose(
            ru = "Усиленный маршрут Melrarix",
            en = "Enhanced Melrarix route",
            locale = locale,
        )
        else -> choose(
            ru = "Прямой маршрут Melrarix",
            en = "Direct Melrarix route",
            locale = locale,
        )
    }

    /**
     * The ENHANCED text always says the profile is not loaded yet, because this function only
     * receives the mode and has no input that says whether a profile exists. The else text
     * describes the direct route with no proxy layer.
     */
    fun currentPathSubtitle(
        mode: ReserveTunnelTransportMode,
        locale: Locale = locale(),
    ): String = when (mode) {
        ReserveTunnelTransportMode.ENHANCED -> choose(
            ru = "Профиль усиленного режима ещё не загружен. Пока подключение через него не запустится.",
            en = "The enhanced-mode profile has not been loaded yet. The connection through it will not start until it is available.",
            locale = locale,
        )
        else -> choose(
            ru = "Сейчас используется обычный прямой маршрут без дополнительного прокси-слоя.",
            en = "The regular direct route is used right now without an extra proxy layer.",
            locale = locale,
        )
    }

    /**
     * The longer summary under the same ENHANCED versus else split as currentPathTitle and
     * currentPathSubtitle. Keep all three aligned when a mode is added.
     */
    fun currentPathSummary(
        mode: ReserveTunnelTransportMode,
        locale: Locale = locale(),
    ): String = when (mode) {
        ReserveTunnelTransportMode.ENHANCED -> choose(
            ru = "Усиленный режим использует отдельный маршрут Melrarix, который выглядит как обычный браузерный трафик. Как только профиль будет получен, он начнёт использоваться автоматически.",
            en = "Enhanced mode uses a separate Melrarix route that looks like regular browser traffic. As soon as the profile is received, it will start being used automatically.",
            locale = locale,
        )
        else -> choose(
            ru = "Direct использует самый короткий путь до Melrarix. Если сеть режет такой трафик или соединение идёт нестабильно, лучше переключиться на усиленный режим.",
            en = "Direct uses the shortest path to Melrarix. If the network blocks that traffic or the connection is unstable, it is better to switch to enhanced mode.",
            locale = locale,
        )
    }

    fun whisperReserveTitle(locale: Locale = locale()): String = choose(
        ru = "Резервный вход",
        en = "Reserve entry",
        locale = locale,
    )

    /**
     * The branches are tested from top to bottom. If experimentalReserveTunnelAvailable() is true,
     * its text wins even when hasReserveTransport() is also true, and the second call is only made
     * when the first returns false. When both return false, the prompt to add an address is
     * returned.
     */
    fun whisperReserveSubtitle(
        sessionStore: SessionStore,
        locale: Locale = locale(),
    ): String = when {
        sessionStore.experimentalReserveTunnelAvailable() -> choose(
            ru = "Резервный вход настроен, экспериментальный туннельный режим доступен для запуска.",
            en = "Reserve entry is configured, and the experimental tunnel mode is available to launch.",
            locale = locale,
        )
        sessionStore.hasReserveTransport() -> choose(
            ru = "Резервный вход настроен. Здесь можно включить его и изменить адрес.",
            en = "Reserve entry is configured. You can enable it here and change the address.",
            locale = locale,
        )
        else -> choose(
            ru = "Добавьте адрес резервного сервера, чтобы вход, сообщения и звонки шли через него.",
            en = "Add a reserve server address so login, messages and calls use it.",
            locale = locale,
        )
    }

    /**
     * NORMAL and UNDECIDED share one label, so a user who has not yet picked a mode sees the
     * normal wording. With no else branch, a new StartupConnectionMode value stops compilation
     * here, in modeTitle and in modeMessage until each one gets a branch.
     */
    fun modeShort(
        mode: StartupConnectionMode,
        locale: Locale = locale(),
    ): String = when (mode) {
        StartupConnectionMode.NORMAL, StartupConnectionMode.UNDECIDED -> choose(
            ru = "Обычный",
            en = "Normal",
            locale = locale,
        )
        StartupConnectionMode.RESERVE -> choose(
            ru = "Резерв",
            en = "Reserve",
            locale = locale,
        )
        // RESERVE_TUNNEL is shown to the user as the enhanced mode, matching enhancedChannelTitle
        // rather than its enum name.
        StartupConnectionMode.RESERVE_TUNNEL -> choose(
            ru = "Усиленный",
            en = "Enhanced",
            locale = locale,
        )
    }

    /**
     * Follows the same mapping as modeShort, including NORMAL and UNDECIDED shown as normal mode,
     * but returns the longer titles.
     */
    fun modeTitle(
        mode: StartupConnectionMode,
        locale: Locale = locale(),
    ): String = when (mode) {
        StartupConnectionMode.NORMAL, StartupConnectionMode.UNDECIDED -> choose(
            ru = "Обычный режим",
            en = "Normal mode",
            locale = locale,
        )
        StartupConnectionMode.RESERVE -> choose(
            ru = "Резервный режим",
            en = "Reserve mode",
            locale = locale,
        )
        StartupConnectionMode.RESERVE_TUNNEL -> choose(
            ru = "Усиленный режим",
            en = "Enhanced mode",
            locale = locale,
        )
    }

    /**
     * Each message is a set of paragraphs separated by blank lines, with a bullet list of the
     * three modes and a closing pointer to settings. The list and the pointer are repeated word
     * for word in all three branches and both languages, so one edit there means changing six
     * strings.
     */
    fun modeMessage(
        mode: StartupConnectionMode,
        locale: Locale = locale(),
    ): String = when (mode) {
        // Only the normal branch adds the suggestion to switch to reserve mode. An UNDECIDED user
        // gets the same message as a NORMAL one.
        StartupConnectionMode.NORMAL, StartupConnectionMode.UNDECIDED -> choose(
            ru = "Сейчас активен обычный режим. Он подходит для сетей без заметной фильтрации.\n\nЕсли сеть ограничивает трафик, лучше переключиться на резервный режим.\n\nРежимы:\n• Обычный: для сетей без заметной фильтрации.\n• Резервный: основной вариант для сетей с фильтрацией.\n• Усиленный режим: дополнительный маршрут для более жёстких условий.\n\nИзменить режим можно в Настройки -> Резервный вход.",
            en = "Normal mode is active right now. It suits networks without visible filtering.\n\nIf the network limits traffic, it is better to switch to reserve mode.\n\nModes:\n• Normal: for networks without visible filtering.\n• Reserve: the main option for filtered networks.\n• Enhanced mode: an extra route for harsher conditions.\n\nYou can change the mode in Settings -> Reserve connection.",
            locale = locale,
        )
        StartupConnectionMode.RESERVE -> choose(
            ru = "Сейчас активен резервный режим. Он подходит для сетей, где обычный путь работает нестабильно.\n\nРежимы:\n• Обычный: для сетей без заметной фильтрации.\n• Резервный: основной вариант для сетей с фильтрацией.\n• Усиленный режим: дополнительный маршрут для более жёстких условий.\n\nИзменить режим можно в Настройки -> Резервный вход.",
            en = "Reserve mode is active right now. It fits networks where the normal path is unstable.\n\nModes:\n• Normal: for networks without visible filtering.\n• Reserve: the main option for filtered networks.\n• Enhanced mode: an extra route for harsher conditions.\n\nYou can change the mode in Settings -> Reserve connection.",
            locale = locale,
        )
        // Repeats the enhancedNote advice to prefer the basic reserve when it is stable. Update
        // both places together.
        StartupConnectionMode.RESERVE_TUNNEL -> choose(
            ru = "Сейчас активен усиленный режим. Это дополнительный маршрут Melrarix для сетей с сильной фильтрацией.\n\nЕсли обычный резерв уже работает стабильно, лучше использовать именно его.\n\nРежимы:\n• Обычный: для сетей без заметной фильтрации.\n• Резервный: основной вариант для сетей с фильтрацией.\n• Усиленный режим: дополнительный маршрут для более жёстких условий.\n\nИзменить режим можно в Настройки -> Резервный вход.",
            en = "Enhanced mode is active right now. It is an extra Melrarix route for heavily filtered networks.\n\nIf the normal reserve path already works stably, it is better to use it.\n\nModes:\n• Normal: for networks without visible filtering.\n• Reserve: the main option for filtered networks.\n• Enhanced mode: an extra route for harsher conditions.\n\nYou can change the mode in Settings -> Reserve connection.",
            locale = locale,
        )
    }
}
