package com.melrarix.app.core.model

/** Как пользователь попал в DM. */
enum class PaidPublicDmEntryKind {
    /**
     * Reordering entries shifts their ordinal values, and renaming one changes its name() string.
     */
    PUBLIC_PROFILE,
    USERNAME_SEARCH
}
