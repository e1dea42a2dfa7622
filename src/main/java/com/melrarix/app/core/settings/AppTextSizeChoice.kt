/*
 * Text size choices: follow the system, or compact, standard or large.
 */
package com.melrarix.app.core.settings

enum class AppTextSizeChoice {
    SYSTEM,
    COMPACT,
    STANDARD,
    LARGE,
}
