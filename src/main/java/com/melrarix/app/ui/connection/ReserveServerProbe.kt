package com.melrarix.app.ui.connection

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Asks a reserve address whether it answers as a Melrarix server: an unsigned request for the
 * current user must be refused with 401 and a JSON error body, as the API refuses it. Anything
 * else (no answer, another status, a web page) fails the check.
 */
internal suspend fun probeReserveServer(baseUrl: String): ReserveConnectionVerificationState =
    withContext(Dispatchers.IO) {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
        try {
            val request = Request.Builder()
                .url(baseUrl.trim().removeSuffix("/") + "/api/auth/me")
                .header("Accept", "application/json")
                .build()
            client.newCall(request).execute().use { response ->
                val isJson = response.header("Content-Type").orEmpty().contains("json", ignoreCase = true)
                if (response.code == 401 && isJson) {
                    ReserveConnectionVerificationState.Verified
                } else {
                    ReserveConnectionVerificationState.Failed(
                        ConnectionModeL10n.choose(
                            ru = "Адрес ответил не как сервер Melrarix (HTTP ${response.code}).",
                            en = "The address did not answer as a Melrarix server (HTTP ${response.code}).",
                        )
                    )
                }
            }
        } catch (e: IOException) {
            ReserveConnectionVerificationState.Failed(
                ConnectionModeL10n.choose(
                    ru = "Адрес не отвечает: ${e.message ?: e.javaClass.simpleName}",
                    en = "The address does not answer: ${e.message ?: e.javaClass.simpleName}",
                )
            )
        } catch (e: IllegalArgumentException) {
            // OkHttp rejects a URL it cannot parse before any request is made.
            ReserveConnectionVerificationState.InvalidFormat
        }
    }
