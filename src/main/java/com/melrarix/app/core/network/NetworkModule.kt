/*
 * Builds the Retrofit API service on one OkHttp client whose interceptors reshape every call. On
 * each request the override interceptor swaps in the stored scheme, host and port. The headers
 * interceptor then adds device, language and bearer-token headers. The tunnel interceptor either
 * lets the call go on or answers /api/ paths itself over the reserve tunnel. For requests that
 * reach the network, the network interceptor gives unauthenticated GET responses a short cache
 * lifetime. Every interceptor reads the shared SessionStore on each call, so changes to the token,
 * base URL or reserve path apply to the next request without rebuilding the client.
 */
package com.melrarix.app.core.network

import android.content.Context
import android.os.Build
import com.google.gson.GsonBuilder
import com.melrarix.app.core.session.SessionStore
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Cache
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {
    /**
     * Caps the on-disk response cache at 64 MiB, which is 67,108,864 bytes.
     */
    private const val HTTP_CACHE_BYTES = 64L * 1024L * 1024L

    fun createApi(
        context: Context,
        sessionStore: SessionStore,
        reserveTunnelSessionManager: ReserveTunnelSessionManager
    ): MelrarixApiService {
        // Application interceptors run in the order they are added, so the tunnel interceptor sees
        // the rewritten URL and the added headers. The network interceptor and the cache act only
        // on calls that the tunnel interceptor passes on.
        val client = OkHttpClient.Builder()
            .cache(Cache(File(context.cacheDir, "http-api-cache"), HTTP_CACHE_BYTES))
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(buildBaseUrlOverrideInterceptor(sessionStore))
            .addInterceptor(buildHeadersInterceptor(sessionStore))
            .addInterceptor(buildReserveTunnelInterceptor(sessionStore, reserveTunnelSessionManager))
            .addNetworkInterceptor(buildGetCacheInterceptor())
            .addInterceptor(buildLoggingInterceptor())
            .build()

        val gson = GsonBuilder().create()

        // This base URL is fixed at build time, and the override interceptor replaces its scheme,
        // host and port on every request.
        return Retrofit.Builder()
            .baseUrl("https://api.messenger.example/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(MelrarixApiService::class.java)
    }

    // Forwards /api/ requests over the reserve tunnel while a reserve path is in use.
    private fun buildReserveTunnelInterceptor(
        sessionStore: SessionStore,
        reserveTunnelSessionManager: ReserveTunnelSessionManager
    ): Interceptor {
        return Interceptor { chain ->
            val request = chain.request()
            if (!sessionStore.usesAnyReserveTunnelPath()) {
                return@Interceptor chain.proceed(request)
            }

            // For example, path /api/groups with query limit=20 gives "/api/groups?limit=20". A
            // blank query adds no '?'.
            val pathAndQuery = buildString {
                append(request.url.encodedPath)
                request.url.encodedQuery?.takeIf { it.isNotBlank() }?.let {
                    append('?')
                    append(it)
                }
            }
            if (!pathAndQuery.startsWith("/api/")) {
                return@Interceptor chain.proceed(request)
            }

            // Names are distinct and header(name) returns the last value, so a header sent several
            // times reaches the tunnel with only its last value.
            val headers = linkedMapOf<String, String>().apply {
                request.headers.names().forEach { name ->
                    this[name] = request.header(name).orEmpty()
                }
            }

            // Blocks the OkHttp thread until the tunnel answers; a failed result becomes the call's
            // IOException, since OkHttp rethrows any other Throwable on its dispatcher thread.
            val tunneledResponse = runBlocking {
                reserveTunnelSessionManager.requestHttp(
                    request.method,
                    pathAndQuery,
                    headers,
                    request.body?.let { body ->
                        val buffer = Buffer()
                        // The whole request body is copied into memory before it is handed to the
                        // tunnel.
                        body.writeTo(buffer)
                        buffer.readByteArray()
                    }
                )
            }.getOrElse { throw it as? IOException ?: IOException(it.message, it) }

            // The content type comes from the "content-type" entry. If that entry is absent, the
            // response body has no media type.
            val mediaType = tunneledResponse.headers["content-type"]?.toMediaTypeOrNull()
            // This response is built locally without calling proceed, so the HTTP cache, the
            // network interceptor and the logging interceptor never see tunneled calls.
            Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(tunneledResponse.status)
                .message("Tunnel")
                .headers(headersOf(*tunneledResponse.headers.flatMap { listOf(it.key, it.value) }.toTypedArray()))
                .body(tunneledResponse.body.toResponseBody(mediaType))
                .build()
        }
    }

    private fun buildBaseUrlOverrideInterceptor(sessionStore: SessionStore): Interceptor {
        return Interceptor { chain ->
            val originalRequest = chain.request()
            // If the stored base URL is missing or cannot be parsed, the request goes out
            // unchanged.
            val configuredBaseUrl = sessionStore.effectiveApiBaseUrl().toHttpUrlOrNull()
                ?: return@Interceptor chain.proceed(originalRequest)

            val rewrittenUrl = originalRequest.url.newBuilder()
                .scheme(configuredBaseUrl.scheme)
                .host(configuredBaseUrl.host)
                .port(configuredBaseUrl.port)
                .build()

            return@Interceptor chain.proceed(
                originalRequest.newBuilder()
                    .url(rewrittenUrl)
                    .build()
            )
        }
    }

    private fun buildHeadersInterceptor(sessionStore: SessionStore): Interceptor {
        return Interceptor { chain ->
            val request = chain.request().newBuilder()
            // header() replaces any existing value with the same name, so these always override
            // headers set by the caller.
            request.header("X-Device-Id", sessionStore.getOrCreateDeviceId())
            request.header("X-Device-Model", Build.MODEL ?: "Android")
            request.header("X-Device-OS", "Android")
            request.header("X-Device-OS-Version", Build.VERSION.RELEASE ?: "")
            request.header("X-App-Language", currentLanguage())
            request.header(
                "X-Melrarix-Client-Capabilities",
                "chat-media-v2, chat-media-auth-gate-v1"
            )

            val token = sessionStore.token
            // When the token is null or blank, the request carries no Authorization header, which
            // also makes its GET responses eligible for the cache rewrite.
            if (!token.isNullOrBlank()) {
                request.header("Authorization", "Bearer ${token}")
            }

            chain.proceed(request.build())
        }
    }

    private fun buildGetCacheInterceptor(): Interceptor {
        return Interceptor { chain ->
            val request = chain.request()
            val response = chain.proceed(request)
            // This sees the Authorization header added earlier, so GET responses made with a token
            // keep the server's caching.
            if (!request.method.equals("GET", ignoreCase = true) || request.header("Authorization") != null) {
                return@Interceptor response
            }

            val cacheControl = response.header("Cache-Control").orEmpty()
            // Any non-blank Cache-Control leaves the response unchanged, so only responses with no
            // such header or a blank one are rewritten.
            if (
                cacheControl.contains("no-store", ignoreCase = true)
                || cacheControl.contains("no-cache", ignoreCase = true)
                || cacheControl.isNotBlank()
            ) {
                return@Interceptor response
            }

            // This is rewritten before the cache stores the response, so an unauthenticated GET is
            // reused for 60 seconds.
            return@Interceptor response.newBuilder()
                .header("Cache-Control", "private, max-age=60")
                .build()
        }
    }

    private fun buildLoggingInterceptor(): Interceptor {
        return HttpLoggingInterceptor().apply {
            // At level NONE, nothing is logged.
            level = HttpLoggingInterceptor.Level.NONE
        }
    }

    private fun currentLanguage(): String {
        val language = Locale.getDefault().language.lowercase(Locale.US)
        // Any language code starting with "ru" maps to "ru", and every other code maps to "en".
        // For example, "de" gives "en".
        return if (language.startsWith("ru")) "ru" else "en"
    }
}
