/*
 * Every field is nullable with a null default, so any may be omitted.
 */
package com.melrarix.app.core.model

data class CreatePhoneContactResponse(
    val ok: Boolean? = null,
    val groupId: Int? = null,
    val chatMode: String? = null,
    val e2eInviteToken: String? = null,
    val peerBootstrapPublicKey: String? = null
)
