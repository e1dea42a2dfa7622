/*
 * Pairs a style slot key with the title and subtitle shown for it.
 */
package com.melrarix.app.ui.profile

data class StylePickerSpec(
    val key: StylePickerKey,
    val title: String,
    val subtitle: String,
)
