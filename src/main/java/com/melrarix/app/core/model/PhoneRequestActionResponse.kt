/*
 * Carries the outcome of a phone request action; every field is optional and defaults to null.
 */
package com.melrarix.app.core.model

data class PhoneRequestActionResponse(
    val ok: Boolean? = null,
    val groupId: Int? = null,
    val chatMode: String? = null,
    val e2eInviteToken: String? = null,
    val peerBootstrapPublicKey: String? = null,
)
