/*
 * Lists the five accent colour choices offered in app settings.
 */
package com.melrarix.app.core.settings

enum class AppAccentChoice {
    BLUE,
    AMBER,
    MINT,
    PURPLE,
    PINK,
}
