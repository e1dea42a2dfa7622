/*
 * Theme modes: follow the system, or force light or dark.
 */
package com.melrarix.app.core.settings

enum class AppThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
