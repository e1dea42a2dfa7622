package com.melrarix.app.testing

import android.content.Context
import com.melrarix.app.core.AppContainer
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource

/**
 * Runs stubs/server (node server.js) on a free port for one test and stops it after. The app is
 * pointed at it the way a user would do it: the reserve entry setting (prefs
 * melrarix_android_session, reserve_base_url = baseUrl, reserve entry on), see [pointAppAt].
 * Needs `npm ci` in stubs/server first (.ci/run does it).
 */
class StandInServer : ExternalResource() {
    private var process: Process? = null
    private val relays = mutableListOf<ServerSocket>()
    private val http = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
    private val gson = Gson()

    var port: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    override fun before() {
        port = ServerSocket(0).use { it.localPort }
        val dir = serverDir()
        val started = ProcessBuilder("node", "server.js")
            .directory(dir)
            .redirectErrorStream(true)
            .apply { environment()["PORT"] = port.toString() }
            .start()
        process = started
        // The server prints "listening on ..." once it accepts connections.
        val reader = started.inputStream.bufferedReader()
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            val line = reader.readLine() ?: error("stand-in server exited before listening")
            if (line.startsWith("listening on")) break
            check(System.currentTimeMillis() < deadline) { "stand-in server did not start" }
        }
        // Keep draining its output so the server never blocks on a full pipe.
        daemon { runCatching { reader.forEachLine { } } }
    }

    override fun after() {
        relays.forEach { it.close() }
        process?.destroy()
        process?.waitFor(5, TimeUnit.SECONDS)
    }

    /**
     * Turns the reserve entry on with this server's address, as the reserve settings screen saves it.
     * AppContainer is a process singleton: the one an earlier test built on its own Application is
     * dropped, so the next container reads these prefs.
     */
    fun pointAppAt(context: Context, url: String = baseUrl) {
        AppContainer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit()
            .putBoolean("reserve_entry_enabled", true)
            .putString("reserve_base_url", url)
            .commit()
    }

    /**
     * Points the app at a relay in front of this server that hands every answer and socket event on
     * [delayMs] late, as a slow network does; requests pass at once. Returns the first line of each
     * request as it reaches the server.
     */
    fun pointAppAtSlowRelay(context: Context, delayMs: Long): List<String> {
        val requests = CopyOnWriteArrayList<String>()
        val relay = ServerSocket(0).also { relays += it }
        daemon {
            while (true) {
                val client = runCatching { relay.accept() }.getOrNull() ?: break
                val upstream = Socket("127.0.0.1", port)
                val late = LinkedBlockingQueue<Pair<Long, ByteArray>>()
                pump(client, { chunk ->
                    String(chunk, 0, minOf(chunk.size, 300)).substringBefore("\r\n").takeIf { it.endsWith("HTTP/1.1") }?.let(requests::add)
                    upstream.getOutputStream().write(chunk)
                }) { runCatching { upstream.close() } }
                pump(upstream, { late.put(System.currentTimeMillis() + delayMs to it) }) { late.put(System.currentTimeMillis() + delayMs to ByteArray(0)) }
                daemon {
                    runCatching {
                        while (true) {
                            val (due, chunk) = late.take()
                            Thread.sleep(maxOf(0, due - System.currentTimeMillis()))
                            if (chunk.isEmpty()) break
                            client.getOutputStream().write(chunk)
                        }
                    }
                    runCatching { client.close() }
                }
            }
        }
        pointAppAt(context, "http://127.0.0.1:${relay.localPort}")
        return requests
    }

    private fun pump(from: Socket, onChunk: (ByteArray) -> Unit, onEnd: () -> Unit) = daemon {
        val buffer = ByteArray(16 * 1024)
        runCatching {
            while (true) {
                val read = from.getInputStream().read(buffer)
                if (read < 0) break
                onChunk(buffer.copyOf(read))
            }
        }
        onEnd()
    }

    private fun daemon(body: () -> Unit) = Thread(body).apply { isDaemon = true }.start()

    /**
     * Points the app here and signs it in as a verified account with a set-up profile (Anna, anna),
     * made from [deviceId], as a stored session; returns its token.
     */
    fun signInApp(context: Context, email: String, deviceId: String): String {
        pointAppAt(context)
        val token = createAccount(email, "secret-1", deviceId = deviceId)
        put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
        context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit()
            .putString("device_id", deviceId).putString("auth_token", token).commit()
        return token
    }

    fun get(path: String, token: String? = null): JsonObject =
        call(Request.Builder().url(baseUrl + path).get().apply { if (token != null) header("Authorization", "Bearer $token") }.build())

    /** Uploads [bytes] as [token]'s client would (presign, PUT) and returns the attachment to send with a message. */
    fun upload(token: String, fileName: String, mimeType: String, type: String, bytes: ByteArray): Map<String, Any> {
        val presign = post("/api/uploads/presign", mapOf("filename" to fileName, "mimeType" to mimeType, "fileSize" to bytes.size), token)
        http.newCall(Request.Builder().url(presign.get("uploadUrl").asString).put(bytes.toRequestBody(mimeType.toMediaType())).build()).execute().close()
        return mapOf("type" to type, "url" to presign.get("fileUrl").asString, "storageKey" to presign.get("key").asString, "fileName" to fileName, "mimeType" to mimeType)
    }

    /** The raw body of a GET on an absolute URL this server handed out (uploaded file bytes). */
    fun bytes(url: String, token: String? = null): ByteArray =
        http.newCall(Request.Builder().url(url).apply { if (token != null) header("Authorization", "Bearer $token") }.build()).execute().use { response ->
            check(response.isSuccessful) { "GET $url -> ${response.code}" }
            response.body!!.bytes()
        }

    /** A call as another client would make it; [deviceId] is the X-Device-Id the app sends. */
    fun post(path: String, body: Any = emptyMap<String, Any>(), token: String? = null, deviceId: String? = null): JsonObject =
        send("POST", path, body, token, deviceId)

    fun put(path: String, body: Any, token: String): JsonObject = send("PUT", path, body, token, null)

    /**
     * Creates a verified account from [deviceId] and returns its session token. An account made
     * from the app's own device id signs in there without a new-device code.
     */
    fun createAccount(email: String, password: String, deviceId: String = "other-device"): String {
        val challenge = post("/api/auth/register", mapOf("email" to email, "password" to password), deviceId = deviceId)
        return post(
            "/api/auth/email/confirm",
            mapOf(
                "emailVerificationToken" to challenge.get("emailVerificationToken").asString,
                "code" to mailedCode(email, "email_verification"),
            ),
            deviceId = deviceId,
        ).get("token").asString
    }

    /** A trusted DM made the ordinary way: [from] sends a code request and [to] accepts it. */
    fun contact(from: String, to: String): Int {
        val code = post("/api/auth/handshake-code", token = to).get("code").asString
        post("/api/phone-requests", mapOf("handshakeCode" to code), from)
        val request = get("/api/phone-requests", to).getAsJsonArray("requests")[0].asJsonObject.get("id").asInt
        return post("/api/phone-requests/$request/accept", token = to).get("groupId").asInt
    }

    private fun send(method: String, path: String, body: Any, token: String?, deviceId: String?): JsonObject =
        call(
            Request.Builder().url(baseUrl + path)
                .method(method, gson.toJson(body).toRequestBody("application/json".toMediaType()))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .apply { if (deviceId != null) header("X-Device-Id", deviceId) }
                .build()
        )

    /** The newest code mailed to [email] of a kind: email_verification, device_verification, password_reset. */
    fun mailedCode(email: String, kind: String): String? =
        get("/__dev/outbox?email=$email").getAsJsonObject("latest").get(kind)?.asString

    private fun call(request: Request): JsonObject = http.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        check(response.isSuccessful) { "${request.method} ${request.url} -> ${response.code} $text" }
        gson.fromJson(text, JsonObject::class.java)
    }

    private fun serverDir(): File {
        var dir: File? = File(System.getProperty("user.dir")).absoluteFile
        while (dir != null) {
            val candidate = File(dir, "stubs/server")
            if (File(candidate, "server.js").isFile) return candidate
            dir = dir.parentFile
        }
        error("stubs/server not found above ${System.getProperty("user.dir")}")
    }
}
