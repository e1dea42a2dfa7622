/*
 * Feeds ApiErrorParser.toMessage a Retrofit HttpException built from a status and a raw body, an
 * IOException and a CancellationException, and checks the text it returns for each.
 */
package com.melrarix.app.core.network

import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** The error shapes the app shows: the server's {code?, message?} body, else the status, else the cause. */
class ApiErrorParserTest {
    /**
     * Response.error wraps the body with a JSON media type and the given status, the form a failed
     * Retrofit call raises.
     */
    private fun httpError(status: Int, body: String) =
        HttpException(Response.error<Any>(status, body.toResponseBody("application/json".toMediaType())))

    @Test
    fun serverMessageIsShown() {
        assertEquals("Name taken", ApiErrorParser.toMessage(httpError(409, """{"code":"taken","message":"Name taken"}""")))
    }

    @Test
    fun bodyWithoutMessageFallsBackToTheStatus() {
        // An HTML body has no parseable message, so the text falls back to the status code.
        assertEquals("Request failed (500)", ApiErrorParser.toMessage(httpError(500, "<html>oops</html>")))
        // A message of only whitespace counts as missing, so 422 also falls back to the status.
        assertEquals("Request failed (422)", ApiErrorParser.toMessage(httpError(422, """{"code":"bad","message":" "}""")))
    }

    @Test
    fun transportFailuresAndCancellation() {
        assertEquals("Network error. Check internet connection.", ApiErrorParser.toMessage(IOException("reset")))
        // Cancellation maps to an empty string, leaving nothing to display.
        assertEquals("", ApiErrorParser.toMessage(CancellationException()))
    }
}
