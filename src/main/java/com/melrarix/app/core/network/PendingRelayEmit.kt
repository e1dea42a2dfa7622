/*
 * Pairs a room id with a JSON body in one value.
 */
package com.melrarix.app.core.network

import org.json.JSONObject

internal data class PendingRelayEmit(
    val roomId: String,
    val body: JSONObject
)
