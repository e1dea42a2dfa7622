package com.melrarix.app.core.calls

/**
 * Private to this file; other files cannot construct or read it.
 */
private data class KSMPCallRoom(
    val id: String,
    val secret: String,
    val authToken: String,
    val mySenderTag: String,
)
