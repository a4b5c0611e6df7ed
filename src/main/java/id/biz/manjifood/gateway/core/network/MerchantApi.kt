/*
 * Wraps a merchant HTTP API over OkHttp and keeps the stored session's access token fresh along
 * the way. Each call reads the session from SecureSession, or uses a session passed in, and builds
 * the URL from its checked HTTPS origin. `refreshAccess` trades the refresh token for a new access
 * token under a mutex and saves the result. `request` returns JSON text and turns error replies
 * into ApiException, while `image` downloads QR image bytes under a size cap.
 */
package id.biz.manjifood.gateway.core.network

import id.biz.manjifood.gateway.core.security.SecureSession
import id.biz.manjifood.gateway.core.security.Session
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@Singleton
class MerchantApi @Inject constructor(private val sessions: SecureSession) {
    /**
     * Redirects are not followed, so a 3xx reply is returned as is, fails `isSuccessful` and
     * becomes an ApiException instead of reaching another host.
     */
    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()
    /**
     * Lets only one refresh run at a time, so callers that all hit an expired token do not each
     * spend the same refresh token.
     */
    private val refreshLock = Mutex()

    fun validateBase(value: String): String {
        val url = value.trimEnd('/').toHttpUrl()
        // Allows only a bare origin: no credentials, path, query or fragment. After the trailing
        // slash is trimmed, the parsed path of a bare host is "/", so any deeper path fails this
        // check.
        require(url.username.isEmpty() && url.password.isEmpty() && url.encodedPath == "/" && url.query == null && url.fragment == null) { "Gunakan origin server tanpa path" }
        require(url.isHttps) { "Server harus menggunakan HTTPS" }
        return url.toString().trimEnd('/')
    }

    private suspend fun refreshAccess(before: Session): Session = refreshLock.withLock {
        var current = sessions.read()
        // Re-reads the stored session under the lock and refuses to refresh if the account or
        // server changed since the caller read its copy.
        require(current.baseUrl == before.baseUrl && current.userId == before.userId) { "Identitas akun berubah" }
        // Another caller already refreshed while this one waited for the lock.
        if (current.accessToken != before.accessToken && current.expiresAt > (System.currentTimeMillis() / 1_000) + 30) return@withLock current
        // Without a refresh token the session cannot be renewed, so the caller gets the same 401
        // SESSION_EXPIRED it would get from a failed refresh.
        if (current.refreshToken.isBlank()) throw ApiException(401, "SESSION_EXPIRED", "Masuk kembali untuk memperbarui sesi")
        val payload = JSONObject().put("refresh_token", current.refreshToken).toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(validateBase(current.baseUrl) + "/v1/auth/refresh").header("X-Client-Type", "android").post(payload).build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: "{}"
            if (!response.isSuccessful) throw ApiException(401, "SESSION_EXPIRED", "Sesi berakhir. Masuk kembali.")
            val json = JSONObject(body)
            // The reply must name the stored environment and user. A missing field makes getString
            // throw JSONException, which also stops the save.
            require(json.getString("environment") == current.environment && json.getString("user_id") == current.userId) { "Identitas atau lingkungan refresh berbeda" }
            current = current.copy(accessToken = json.getString("access_token"), refreshToken = json.getString("refresh_token"), expiresAt = json.getLong("expires_at"))
            sessions.save(current)
        }
        current
    }

    suspend fun request(path: String, body: JSONObject? = null, device: Boolean = false, method: String = if (body == null) "GET" else "POST", key: String = UUID.randomUUID().toString(), boundSession: Session? = null, bearerOverride: String? = null): String = withContext(Dispatchers.IO) {
        require((path.startsWith("") || path == "/health") && !path.contains(".."))
        var session = boundSession ?: sessions.read()
        val unauthenticated = path in setOf("/v1/auth/login", "/v1/auth/register", "/v1/auth/verify", "/v1/auth/refresh", "/v1/auth/reset-password", "/v1/auth/resend-verification", "/health")
        // Refreshes ahead of time when the token expires within 30 seconds. With now at 1000 s, an
        // expiresAt of 1030 triggers a refresh and 1031 does not. Blank tokens, device calls,
        // override tokens and auth endpoints skip this.
        if (!device && bearerOverride == null && !unauthenticated && session.accessToken.isNotBlank() && session.expiresAt <= (System.currentTimeMillis() / 1_000) + 30) session = refreshAccess(session)
        repeat(2) { attempt ->
            val token = bearerOverride ?: if (device) session.deviceToken else session.accessToken
            val builder = Request.Builder().url(validateBase(session.baseUrl) + path).header("X-Client-Type", "android")
            if (session.merchantId.isNotBlank()) builder.header("X-Merchant-Id", session.merchantId)
            if (token.isNotBlank() && !unauthenticated) builder.header("Authorization", "Bearer $token")
            // The Idempotency-Key is made once per call, so the retry after a 401 sends the same
            // key as the first try.
            if (body != null) builder.header("Idempotency-Key", key).method(method, body.toString().toRequestBody("application/json".toMediaType())) else builder.method(method, null)
            client.newCall(builder.build()).execute().use { response ->
                // A rejected access token is refreshed once and the request retried.
                if (response.code == 401 && !device && bearerOverride == null && !unauthenticated && attempt == 0) { response.close(); session = refreshAccess(session); return@repeat }
                val responseBody = response.body?.string() ?: "{}"
                if (!response.isSuccessful) {
                    // Error bodies of the form {"error":{"code","message"}} supply the exception
                    // fields. Bodies that are not JSON fall back to NETWORK_ERROR and a status
                    // message.
                    val error = runCatching { JSONObject(responseBody).optJSONObject("error") }.getOrNull()
                    throw ApiException(response.code, error?.optString("code", null) ?: "NETWORK_ERROR", error?.optString("message", null) ?: "Permintaan gagal (${response.code})")
                }
                return@withContext responseBody
            }
        }
        error("Refresh sesi tidak dapat diselesaikan")
    }

    suspend fun image(path: String): ByteArray = withContext(Dispatchers.IO) {
        // Only a lowercase hex-and-hyphen id between these fixed segments is accepted, so no other
        // path can be fetched with the bearer token.
        require(path.matches(Regex("/v1/qr-sources/[a-f0-9-]+/image")))
        var session = sessions.read()
        // Unlike `request`, this refreshes even when the token is blank and does not retry after a
        // 401.
        if (session.expiresAt <= (System.currentTimeMillis() / 1_000) + 30) session = refreshAccess(session)
        val request = Request.Builder().url(validateBase(session.baseUrl) + path).header("Authorization", "Bearer ${session.accessToken}").header("X-Merchant-Id", session.merchantId).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException(response.code, "IMAGE_UNAVAILABLE", "QR belum dapat dimuat")
            val body = response.body
            // A contentLength of -1 means the length is unknown and passes here. The loop below
            // still enforces the 750,000-byte cap.
            require((body?.contentLength() ?: 0L) <= 750_000L)
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            body!!.byteStream().use {
                while (true) {
                    val read = it.read(buffer)
                    if (read < 0) break
                    // The cap is checked before each write, so the buffer never holds more than
                    // 750,000 bytes. The check throws IllegalArgumentException rather than cutting
                    // the data short.
                    require(output.size() + read <= 750_000)
                    output.write(buffer, 0, read)
                }
            }
            output.toByteArray()
        }
    }
}
