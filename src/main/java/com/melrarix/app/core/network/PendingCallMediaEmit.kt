/*
 * Pairs a room id with JSON metadata and raw bytes, and equality compares the array by reference.
 */
package com.melrarix.app.core.network

import org.json.JSONObject

internal data class PendingCallMediaEmit(
    val roomId: String,
    val meta: JSONObject,
    val data: ByteArray
)
