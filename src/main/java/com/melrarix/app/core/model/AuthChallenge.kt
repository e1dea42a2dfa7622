/*
 * Pairs one challenge type with the token for that challenge.
 */
package com.melrarix.app.core.model

data class AuthChallenge(val type: AuthChallengeType, val token: String)
