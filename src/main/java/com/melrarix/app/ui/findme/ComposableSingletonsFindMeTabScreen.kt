/*
 * Top-level lambdas holding fixed Compose content for the find-me screen: button labels, a dialog
 * title and hint, a camera header, and image placeholder slots. Each text comes either from a
 * FindMeL10n helper or from a Russian and English pair passed to FindMeL10n.choose. Being
 * top-level vals, each lambda is built once when the file is initialised, and that same instance
 * is handed to every caller that passes it as a slot argument.
 */
package com.melrarix.app.ui.findme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * RowScope-receiver lambdas like this one match the content parameter of Material3 buttons, so
 * they can be passed to them directly.
 */
internal val codesMatchText: @Composable RowScope.() -> Unit = {
    Text(FindMeL10n.choose("Коды совпадают", "Codes match"))
}

internal val codesDifferText: @Composable RowScope.() -> Unit = {
    Text(FindMeL10n.choose("Коды разные", "Codes differ"))
}

internal val checkCodeTitle: @Composable () -> Unit = {
    Text(FindMeL10n.choose("Проверьте код", "Check the code"))
}

/**
 * Takes no receiver, so it fits slots typed as plain composables, such as a dialog's text slot.
 */
internal val shareCodeHint: @Composable () -> Unit = {
    Text(
        FindMeL10n.choose(
            "Убедитесь, что общий код на вашем экране совпадает с кодом у собеседника. Если коды отличаются, повторите обмен.",
            "Make sure the shared code on your screen matches the peer's code. If it differs, repeat the exchange.",
        ),
    )
}

/**
 * Empty body: while the avatar is loading, this slot draws nothing.
 */
internal val avatarLoadingPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
}

internal val avatarErrorPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
}

internal val dialogCodePlaceholder: @Composable () -> Unit = {
    Text(FindMeL10n.dialogCodePlaceholder())
}

internal val dialogCancelButton: @Composable RowScope.() -> Unit = {
    Text(FindMeL10n.dialogCancel())
}

internal val closeButton: @Composable RowScope.() -> Unit = {
    Text(FindMeL10n.close())
}

/**
 * Renders the same label as dialogCancelButton, but as a separate value.
 */
internal val cancelButtonSecond: @Composable RowScope.() -> Unit = {
    Text(FindMeL10n.dialogCancel())
}

internal val whisperIntroContinueButton: @Composable RowScope.() -> Unit = {
    Text(FindMeL10n.whisperIntroContinue())
}

/**
 * The icon has no content description because the Text beside it already carries the label; the
 * 8.dp spacer separates the two.
 */
internal val scanQrButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.QrCode2, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(FindMeL10n.choose("Сканировать QR-код", "Scan QR code"))
}

internal val confirmPairingButton: @Composable RowScope.() -> Unit = {
    Text(FindMeL10n.choose("Подтвердить создание пары", "Confirm pairing"))
}

internal val cancelButtonPairing: @Composable RowScope.() -> Unit = {
    Text(FindMeL10n.dialogCancel())
}

/**
 * The color is set explicitly here instead of being taken from the surrounding content color.
 */
internal val scanWhisperQrTitle: @Composable () -> Unit = {
    Text(
        FindMeL10n.choose("Сканируйте QR Whisper", "Scan Whisper QR"),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        color = Color.White,
    )
}

internal val allowCameraButton: @Composable RowScope.() -> Unit = {
    Text(FindMeL10n.choose("Разрешить камеру", "Allow camera"))
}

internal val closeButtonWhite: @Composable RowScope.() -> Unit = {
    Text(FindMeL10n.close(), color = Color.White)
}

/**
 * These placeholder pairs, like the avatar ones, are empty, so the loading and error states show
 * nothing.
 */
internal val loadingPlaceholderB: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
}

internal val errorPlaceholderB: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
}

internal val loadingPlaceholderC: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
}

internal val errorPlaceholderC: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
}
