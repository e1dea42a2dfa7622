/*
 * Converts a failure into a display message. Cancellation gives an empty string. HTTP errors use
 * the message field of the Gson-parsed error body, or fall back to the status code. I/O errors get
 * a fixed network text, and any other error uses its own message.
 */
package com.melrarix.app.core.network

import com.google.gson.Gson
import com.melrarix.app.core.model.ApiErrorResponse
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

object ApiErrorParser {
    private val gson = Gson()

    fun toMessage(error: Throwable): String {
        if (error is CancellationException) return ""
        return when (error) {
            is HttpException -> {
                // The error body is read once. A blank body, an unparsable body or a blank message
                // falls back to text such as "Request failed (404)".
                val body = error.response()?.errorBody()?.string().orEmpty()
                if (body.isNotBlank()) {
                    runCatching {
                        gson.fromJson(body, ApiErrorResponse::class.java)
                    }.getOrNull()?.message?.takeIf { it.isNotBlank() } ?: "Request failed (${error.code()})"
                } else {
                    "Request failed (${error.code()})"
                }
            }

            is IOException -> "Network error. Check internet connection."
            else -> error.message ?: "Unexpected error"
        }
    }
}
