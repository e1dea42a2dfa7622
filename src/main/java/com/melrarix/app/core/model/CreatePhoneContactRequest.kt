/*
 * Bundles optional contact fields, each null by default except showProfile, which defaults to
 * false.
 */
package com.melrarix.app.core.model

data class CreatePhoneContactRequest(
    val phoneNumber: String? = null,
    val handshakeCode: String? = null,
    val message: String? = null,
    val showProfile: Boolean = false,
    val chatMode: String? = null,
    val e2eInviteToken: String? = null,
    val preferNewRoom: Boolean? = null
)
