/*
 * Holds a call-start request, where the three trailing nullable fields default to null and may be
 * omitted.
 */
package com.melrarix.app.core.model

data class StartKSMPCallRequest(
    val groupId: Int,
    val kind: String,
    val e2eVersion: Int? = null,
    val callerPubKey: String? = null,
    val signalRoute: String? = null,
)
