/*
 * Every field has a default, so constructing it with no arguments gives showProfile false and the
 * other three fields null.
 */
package com.melrarix.app.core.model

data class AcceptPhoneContactRequest(
    val showProfile: Boolean = false,
    val e2eInviteToken: String? = null,
    val createTokenE2ERoom: Boolean? = null,
    val bootstrapPublicKey: String? = null,
)
