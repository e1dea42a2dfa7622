/*
 * Holds one shared set of ready-made composable lambdas for account, security, feed-limit,
 * referral and subscription screens: button labels, dialog titles and texts, and whole card bodies
 * built from rows and dividers. Each property's receiver type matches the slot it fills: RowScope
 * for button-style content, ColumnScope for card bodies, BoxScope or no receiver for other slots.
 * No state is shared. Each lambda builds its text through t when it composes. Many labels appear
 * more than once as separate properties, such as Cancel, Done, Hours and Minutes, so each copy has
 * to be edited on its own.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.VideoCall
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each property of this object is built once, on first access to the object, and every caller then
 * gets the same lambda instance; only the content inside a lambda is produced again on each
 * composition.
 */
internal object ComposableSingletonsProfileAccountSecurityScreens {
    /**
     * The error colour is read from MaterialTheme when the lambda composes, so it follows
     * whichever colour scheme is current at that point, not one fixed when the object was created.
     */
    internal val endSessionButtonText: @Composable RowScope.() -> Unit = {
        Text(text = t("Завершить", "End"), color = MaterialTheme.colorScheme.error)
    }

    /**
     * The RowScope receiver lets this lambda go straight into any RowScope content slot, such as
     * the content parameter of a material3 Button.
     */
    internal val revokeCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = t("Отмена", "Cancel"))
    }

    internal val enableButtonText: @Composable RowScope.() -> Unit = {
        Text(text = t("Включить", "Enable"))
    }

    /**
     * With no receiver, this fits plain () -> Unit slots, such as a dialog's text or title
     * parameter.
     */
    internal val browserSignOutText: @Composable () -> Unit = {
        Text(text = t("Этот браузер сразу выйдет из аккаунта Melrarix.", "This browser will be signed out of Melrarix immediately."))
    }

    /**
     * The padding is set on the Text itself, so this label always carries its own 18 dp horizontal
     * and 12 dp vertical inset and uses SettingsTextStyles.detailTitle, whatever container it is
     * placed in.
     */
    internal val enterCodeText: @Composable () -> Unit = {
        Text(text = t("Ввести код", "Enter code"), modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp), style = SettingsTextStyles.detailTitle)
    }

    internal val scannerCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = t("Отмена", "Cancel"))
    }

    /**
     * Draws the same Cancel label as revokeCancelButtonText and scannerCancelButtonText; editing
     * one of these properties leaves the others unchanged.
     */
    internal val lambda_1052261479: @Composable RowScope.() -> Unit = {
        Text(text = t("Отмена", "Cancel"))
    }

    internal val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(text = t("Закрыть", "Close"))
    }

    /**
     * Same Done label as lambda270917467; the two are independent values.
     */
    internal val lambda_442967370: @Composable RowScope.() -> Unit = {
        Text(text = t("Готово", "Done"))
    }

    internal val inactiveSessionTitle: @Composable () -> Unit = {
        Text(text = t("Если сеанс неактивен", "If the session is inactive"))
    }

    /**
     * Another separate Cancel label, with the same content as lambda_1052261479.
     */
    internal val lambda898918505: @Composable RowScope.() -> Unit = {
        Text(text = t("Отмена", "Cancel"))
    }

    internal val enablePersonalFeedText: @Composable () -> Unit = {
        Text(text = t("Включить персональный фид", "Enable personal feed"))
    }

    /**
     * The whole explanation is one Text with no maxLines or overflow setting, so its height
     * depends on the width the caller gives it.
     */
    internal val personalFeedExplanation: @Composable () -> Unit = {
        Text(text = t("Персональный фид использует данные регистрации, открытые метаданные и поведение просмотра, чтобы точнее подбирать ролики и стартовую аудиторию ваших публикаций.", "The personal feed uses registration data, public metadata, and viewing behavior to better match videos and the starting audience for your publications."))
    }

    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(text = t("Сохранить", "Save"))
    }

    /**
     * Separate Cancel label, content identical to the other Cancel properties.
     */
    internal val lambda1761994600: @Composable RowScope.() -> Unit = {
        Text(text = t("Отмена", "Cancel"))
    }

    /**
     * The Hours and Minutes labels here and in lambda207170527 and lambda1157275144 are two
     * separate pairs with the same content.
     */
    internal val lambda1679967984: @Composable () -> Unit = {
        Text(text = t("Часы", "Hours"))
    }

    internal val lambda_236976807: @Composable () -> Unit = {
        Text(text = t("Минуты", "Minutes"))
    }

    /**
     * Separate Cancel label. The hour and minute lambdas near it appear to form a time-picking
     * dialog, but the shown code does not link them.
     */
    internal val lambda272547523: @Composable RowScope.() -> Unit = {
        Text(text = t("Отмена", "Cancel"))
    }

    internal val lambda270917467: @Composable RowScope.() -> Unit = {
        Text(text = t("Готово", "Done"))
    }

    /**
     * Title only; the limit value and its limits are not handled in this object.
     */
    internal val dailyFeedLimitTitle: @Composable () -> Unit = {
        Text(text = t("Лимит ленты в день", "Daily feed limit"))
    }

    internal val lambda207170527: @Composable () -> Unit = {
        Text(text = t("Часы", "Hours"))
    }

    internal val lambda1157275144: @Composable () -> Unit = {
        Text(text = t("Минуты", "Minutes"))
    }

    internal val endSessionTitle: @Composable () -> Unit = {
        Text(text = t("Завершить сеанс?", "End session?"))
    }

    internal val valuesPlaceholder: @Composable () -> Unit = {
        Text(text = t("Значения", "Values"))
    }

    /**
     * AccountHintRow gets the text as its only argument, and the ColumnScope receiver lets this be
     * the body of a column-based card, as transactionNotFoundCard does.
     */
    internal val transactionNotFoundHint: @Composable ColumnScope.() -> Unit = {
        AccountHintRow(t("Операция не найдена.", "Transaction not found."))
    }

    /**
     * Reads the sibling property transactionNotFoundHint when it is invoked, not when it is initialized.
     * Declaration order inside the object therefore does not matter for this reference.
     */
    internal val transactionNotFoundCard: @Composable ColumnScope.() -> Unit = {
        AccountCard(transactionNotFoundHint)
    }

    /**
     * Unlike AccountHintRow above, AccountNote takes its text by the named parameter text.
     */
    internal val noStyleItemNote: @Composable ColumnScope.() -> Unit = {
        AccountNote(text = t("Пункт оформления не выбран.", "No style item selected."))
    }

    /**
     * Draws nothing. It fills a required BoxScope slot while leaving it empty.
     */
    internal val emptyBoxContent: @Composable BoxScope.() -> Unit = {}

    /**
     * Draws nothing, for a plain () -> Unit slot.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    internal val backButtonText: @Composable RowScope.() -> Unit = {
        Text(text = t("Назад", "Back"))
    }

    /**
     * Four AccountInfoRow entries with an AccountDivider between each pair, so 3 dividers in all.
     * The first title is a plain literal, not passed through t, so "Melrarix Style" is the same in
     * both texts.
     */
    internal val melrarixStyleInfoRows: @Composable ColumnScope.() -> Unit = {
        AccountInfoRow(iconVector = Icons.Rounded.Star, accent = Color(0xFFEC4899), title = "Melrarix Style", subtitle = t("Настраивайте внешний вид профиля, чата и FindME под свой стиль.", "Customize profile, chat and FindME appearance to match your style."))
        AccountDivider()
        AccountInfoRow(iconVector = Icons.Rounded.Public, accent = Color(0xFF6366F1), title = t("Видно вам и другим", "Visible to you and others"), subtitle = t("Ваши изменения отображаются и для вас, и для других пользователей.", "Your changes are visible both to you and to other users."))
        AccountDivider()
        AccountInfoRow(iconVector = Icons.Rounded.Favorite, accent = Color(0xFF3B82F6), title = t("Подписка Melrarix Plus", "Melrarix Plus subscription"), subtitle = t("Все кастомизации доступны по подписке Melrarix Plus.", "All customizations are available with Melrarix Plus."))
        AccountDivider()
        AccountInfoRow(iconVector = Icons.Rounded.History, accent = Color(0xFFF59E0B), title = t("Можно менять", "Can be changed later"), subtitle = t("Вы сможете изменить оформление позже, в любое время.", "You can change the appearance later at any time."))
    }

    internal val allowCameraButtonText: @Composable RowScope.() -> Unit = {
        Text(text = t("Разрешить камеру", "Allow camera"))
    }

    /**
     * The white colour is fixed, not taken from MaterialTheme, so the label stays white under any
     * colour scheme.
     */
    internal val whiteCloseButtonText: @Composable RowScope.() -> Unit = {
        Text(text = t("Закрыть", "Close"), color = Color.White)
    }

    /**
     * The English text matches gotItButtonText, but the Russian text differs, so the two
     * properties cannot be merged without changing the Russian wording.
     */
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text(text = t("Ок", "OK"))
    }

    /**
     * Same title and icon as referralCodesPausedShortRow. Only the subtitle differs, so a wording change to
     * the title has to be applied to both.
     */
    internal val referralCodesPausedRow: @Composable ColumnScope.() -> Unit = {
        AccountInfoRow(iconVector = Icons.Rounded.Lock, accent = Color(0xFFF59E0B), title = t("Реферальные коды приостановлены", "Referral codes are paused"), subtitle = t("Коды работают только при активной подписке Melrarix Plus.", "Codes work only with an active Melrarix Plus subscription."))
    }

    /**
     * The three steps show in the order they are declared, share, register, bonus, with a divider
     * between each.
     */
    internal val inviteStepsRows: @Composable ColumnScope.() -> Unit = {
        InviteStepInfoRow(iconVector = Icons.Rounded.Share, accent = Color(0xFF3B82F6), title = t("Поделитесь ссылкой", "Share the link"), subtitle = t("Отправьте другу в мессенджере", "Send it to a friend in a messenger"))
        AccountDivider()
        InviteStepInfoRow(iconVector = Icons.Rounded.Person, accent = Color(0xFF22C55E), title = t("Друг зарегистрируется", "A friend registers"), subtitle = t("И получит бонус", "And gets a bonus"))
        AccountDivider()
        InviteStepInfoRow(iconVector = Icons.Rounded.Favorite, accent = Color(0xFFEC4899), title = t("Получите бонус", "Get the bonus"), subtitle = t("Сердечки начислятся автоматически", "Hearts will be credited automatically"))
    }

    /**
     * Shorter subtitle variant of the paused referral codes row. The lock icon and amber accent
     * match referralCodesPausedRow.
     */
    internal val referralCodesPausedShortRow: @Composable ColumnScope.() -> Unit = {
        AccountInfoRow(iconVector = Icons.Rounded.Lock, accent = Color(0xFFF59E0B), title = t("Реферальные коды приостановлены", "Referral codes are paused"), subtitle = t("Нужна активная подписка Melrarix Plus.", "An active Melrarix Plus subscription is required."))
    }

    /**
     * Prices are display strings, not numbers, and they are not passed through t, so "10 000"
     * keeps its space grouping in both texts. Shorter codes cost more: 5–12 chars is 1000 hearts,
     * 4 chars is 2000, and so on up to 50 000 for 1 char. Nothing here enforces these prices.
     */
    internal val customCodePriceRows: @Composable ColumnScope.() -> Unit = {
        InvitePriceRow(length = t("5–12 символов", "5–12 chars"), hearts = "1000")
        AccountDivider()
        InvitePriceRow(length = t("4 символа", "4 chars"), hearts = "2000")
        AccountDivider()
        InvitePriceRow(length = t("3 символа", "3 chars"), hearts = "10 000")
        AccountDivider()
        InvitePriceRow(length = t("2 символа", "2 chars"), hearts = "25 000")
        AccountDivider()
        InvitePriceRow(length = t("1 символ", "1 char"), hearts = "50 000")
    }

    /**
     * Eight SubscriptionFeatureRow entries with 7 dividers between them. Limits such as 5 channels
     * against 2, or 10 videos against 5, are display text only and must be kept in step with
     * whatever code enforces them.
     */
    internal val plusFeatureRows: @Composable ColumnScope.() -> Unit = {
        SubscriptionFeatureRow(iconVector = Icons.Rounded.Person, accent = Color(0xFF6366F1), title = t("Реферальная система", "Referral system"), subtitle = t("Создание и покупка реферальных кодов доступны только в Plus", "Creating and buying referral codes is available only in Plus"))
        AccountDivider()
        SubscriptionFeatureRow(iconVector = Icons.Rounded.Forum, accent = Color(0xFFF97316), title = t("Создание до 5 каналов и 5 групп", "Create up to 5 channels and 5 groups"), subtitle = t("Вместо 2 каналов и 3 групп на обычном аккаунте.", "Instead of 2 channels and 3 groups on a regular account."))
        AccountDivider()
        SubscriptionFeatureRow(iconVector = Icons.Rounded.Description, accent = Color(0xFF8B5CF6), title = t("Кастомизация профиля", "Profile customization"), subtitle = t("Цвета, кнопки и стиль профиля", "Colors, buttons and profile style"))
        AccountDivider()
        SubscriptionFeatureRow(iconVector = Icons.Rounded.Chat, accent = Color(0xFF57C4F5), title = t("Кастомизация чата", "Chat customization"), subtitle = t("Темы, пузыри и оформление чатов", "Themes, bubbles and chat styling"))
        AccountDivider()
        SubscriptionFeatureRow(iconVector = Icons.Rounded.QrCodeScanner, accent = Color(0xFF67D5DF), title = t("Кастомизация FindME", "FindME customization"), subtitle = t("Оформление QR и страницы", "QR and page appearance"))
        AccountDivider()
        SubscriptionFeatureRow(iconVector = Icons.Rounded.Tune, accent = Color(0xFFF59E0B), title = t("До 5 опций таргета бесплатно", "Up to 5 free target options"), subtitle = t("Более точный подбор аудитории", "More precise audience targeting"))
        AccountDivider()
        SubscriptionFeatureRow(iconVector = Icons.Rounded.Timer, accent = Color(0xFF10B981), title = t("Видео до 3 минут", "Videos up to 3 minutes"), subtitle = t("Расширенная запись в редакторе", "Extended recording in editor"))
        AccountDivider()
        SubscriptionFeatureRow(iconVector = Icons.Rounded.VideoCall, accent = Color(0xFF22C55E), title = t("Загрузка до 10 видео в день", "Upload up to 10 videos per day"), subtitle = t("Вместо 5 по умолчанию", "Instead of 5 by default"))
    }

    /**
     * Same English text as okButtonText, with a different Russian word.
     */
    internal val gotItButtonText: @Composable RowScope.() -> Unit = {
        Text(text = t("Понятно", "OK"))
    }
}
