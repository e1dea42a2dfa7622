package com.melrarix.app.feature.auth

import com.melrarix.app.core.model.AuthChallenge
import com.melrarix.app.core.model.UserDto

/**
 * Immutable session snapshot whose defaults describe startup: bootstrapping, not loading, and no
 * user, challenge, info or error.
 */
data class SessionUiState(
    val isBootstrapping: Boolean = true,
    val isLoading: Boolean = false,
    val user: UserDto? = null,
    val challenge: AuthChallenge? = null,
    val info: String? = null,
    val error: String? = null
)
