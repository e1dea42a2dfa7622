package com.melrarix.app.ui.dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable

/** The app's alert dialog: Material 3's AlertDialog with the slots its callers fill. */
@Composable
fun MelrarixAlertDialog(
    onDismiss: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = confirmButton, dismissButton = dismissButton, title = title, text = text)
}
