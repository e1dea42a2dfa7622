/*
 * Holds fixed composable lambdas that each draw one Text label with a RowScope receiver, so they
 * fit row-shaped slots such as a button's content; as object fields, each lambda is built once and
 * reused on every recomposition.
 */
package com.melrarix.app.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAuthScreen {

    @JvmField
    internal val forgotPasswordLabel: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "Забыли пароль?", color = MaterialTheme.colorScheme.onSurfaceVariant) }

    @JvmField
    internal val registerLabel: @Composable (RowScope.() -> Unit) = @Composable {
        // The only label here with no explicit color, so its text color comes from the surrounding
        // content and style.
        Text(text = "Зарегистрироваться")
    }

    @JvmField
    internal val registerModeForgotPasswordLabel: @Composable (RowScope.() -> Unit) = @Composable { Text(text="Забыли пароль?", color = MaterialTheme.colorScheme.onSurfaceVariant) }

    @JvmField
    internal val hasAccountLabel: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "У меня уже есть аккаунт", color = MaterialTheme.colorScheme.onSurfaceVariant) }

    @JvmField
    internal val resendCodeLabel: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "Отправить код ещё раз", color = MaterialTheme.colorScheme.onSurfaceVariant) }

}
