/*
 * Carries an idToken, plus optional referralCode and usernameClaimCode values that default to null
 * when omitted.
 */
package com.melrarix.app.core.model

data class OAuthGoogleRequest(
    val idToken: String,
    val referralCode: String? = null,
    val usernameClaimCode: String? = null
)
