/*
 * Fields default to null, so absent JSON keys stay null.
 */
package com.melrarix.app.core.whisper

data class AnonBufferedEnvelope(
    val kind: String? = null,
    val content: String? = null,
    val payload: AnonPayloadDto? = null,
)
