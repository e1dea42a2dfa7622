/*
 * Internal value holding a call room's id, secret, token and sender tag.
 */
package com.melrarix.app.core.calls

internal data class KSMPCallRoom(
    val id: String,
    val secret: String,
    val authToken: String,
    val mySenderTag: String,
)
