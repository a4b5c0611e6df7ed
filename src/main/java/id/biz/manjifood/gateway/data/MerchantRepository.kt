/*
 * Wraps the merchant HTTP API for sign-in, account and merchant selection, dashboard, payments,
 * device enrollment, API keys and privacy, turning JSON responses into model objects. All shared
 * state lives in SecureSession: almost every method reads the current Session and saves a modified
 * copy, so later calls see the base URL, environment, tokens, merchant and device fields set by
 * earlier ones. prepare pins the server and environment before login, register or reset; accept
 * then stores tokens, and select sets the merchant that snapshot, image and enroll rely on.
 * SignalDao holds a local queue plus cached dashboards and QR images, and snapshot and image fall
 * back to those caches when a fetch fails, unless the server answered 401, 403 or 404.
 */
package id.biz.manjifood.gateway.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import id.biz.manjifood.gateway.core.db.CachedMerchant
import id.biz.manjifood.gateway.core.db.CachedQr
import id.biz.manjifood.gateway.core.db.SignalDao
import id.biz.manjifood.gateway.core.network.ApiException
import id.biz.manjifood.gateway.core.network.MerchantApi
import id.biz.manjifood.gateway.core.security.SecureSession
import id.biz.manjifood.gateway.core.security.Session
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields beyond its three collaborators, so any state that outlives a call lives in the
 * session store or the DAO.
 */
@Singleton
class MerchantRepository @Inject constructor(
    val sessions: SecureSession,
    private val api: MerchantApi,
    private val queue: SignalDao,
) {
    /**
     * Validates the base URL, starts a fresh session when needed, then confirms that the server
     * reports the chosen environment.
     */
    private suspend fun prepare(url: String, environment: String) {
        val base = api.validateBase(url)
        val current = sessions.read()
        // Any stored access token forces a fresh session and wipes the queue and both caches, so
        // signing in over an active login drops its tokens and device credentials. With the same
        // base, same environment and a blank token, earlier fields such as merchantId are kept.
        if (current.baseUrl != base || current.environment != environment || current.accessToken.isNotBlank()) {
            sessions.save(Session(baseUrl = base, environment = environment))
            queue.clear(); queue.clearSnapshots(); queue.clearQr()
        } else sessions.save(current.copy(baseUrl = base, environment = environment))
        val health = JSONObject(api.request("/health"))
        // The session is saved before this check, so a mismatch throws but leaves the new base and
        // environment stored.
        require(health.getString("environment") == environment) { "Lingkungan server berbeda. Pilih secara eksplisit." }
    }

    /**
     * Rejects token responses for a different environment from the stored one, then stores tokens,
     * expiry and user id while keeping all other session fields.
     */
    private suspend fun accept(data: JSONObject) {
        val current = sessions.read(); require(data.getString("environment") == current.environment) { "Lingkungan berbeda" }
        sessions.save(current.copy(accessToken = data.getString("access_token"), refreshToken = data.getString("refresh_token"), expiresAt = data.getLong("expires_at"), userId = data.getString("user_id")))
    }

    suspend fun login(url: String, email: String, password: String, environment: String): Account {
        prepare(url, environment)
        // Putting null into an org.json object removes the key, so a blank email leaves the field
        // out of the body.
        accept(JSONObject(api.request("/v1/auth/login", body = JSONObject().put("email", email.ifBlank { null }).put("password", password).put("device_name", "MANJI Android"))))
        return account()
    }

    suspend fun register(url: String, email: String, password: String, name: String, environment: String): String {
        prepare(url, environment)
        val response = api.request("/v1/auth/register", body = JSONObject().put("email", email).put("password", password).put("display_name", name))
        // Registration stores no tokens; the message depends only on whether the server reports
        // sandbox mailbox delivery.
        return if (JSONObject(response).optString("delivery") == "sandbox_mailbox") "Akun PENDING dibuat. Tautan verifikasi tersedia di kotak surat sandbox administrator; tidak dikirim ke email nyata." else "Akun PENDING dibuat. Periksa email verifikasi sebelum mengajukan akses merchant."
    }

    suspend fun reset(url: String, email: String, environment: String): String {
        prepare(url, environment)
        val response = api.request("/v1/auth/reset-password", body = JSONObject().put("email", email))
        return if (JSONObject(response).optString("delivery") == "sandbox_mailbox") "Jika akun ada, tautan pemulihan tersedia di kotak surat sandbox administrator." else "Jika akun ada, periksa email pemulihan."
    }

    /**
     * Skips prepare and uses whatever base URL is already stored.
     */
    suspend fun resend(email: String): String {
        val response = api.request("/v1/auth/resend-verification", body = JSONObject().put("email", email))
        return if (JSONObject(response).optString("delivery") == "sandbox_mailbox") "Tautan verifikasi tersedia di kotak surat sandbox administrator." else "Periksa email verifikasi."
    }

    suspend fun verify(link: String): Boolean {
        val current = sessions.read(); val uri = Uri.parse(link); val base = Uri.parse(current.baseUrl)
        // Only the host and path are compared with the stored base, not the scheme or port.
        require(uri.host == base.host && uri.path == "/auth/confirm") { "Gunakan tautan verifikasi MANJI dari origin server Anda" }
        // Parameters come from the fragment when present, otherwise from the raw query, and are
        // parsed against a placeholder URL. For example,
        // ".../auth/confirm#token_hash=abc&type=recovery" gives token abc and type recovery, and
        // the method returns true.
        val query = (uri.fragment ?: uri.encodedQuery).orEmpty(); val params = Uri.parse("https://local.invalid/?$query")
        val token = params.getQueryParameter("token_hash") ?: error("Tautan tidak berisi token verifikasi")
        // Any type other than recovery, including a missing one, is sent as email.
        val type = if (params.getQueryParameter("type") == "recovery") "recovery" else "email"
        accept(JSONObject(api.request("/v1/auth/verify", body = JSONObject().put("token_hash", token).put("type", type))))
        return type == "recovery"
    }

    suspend fun account(): Account {
        val data = JSONObject(api.request("/v1/auth/me"))
        val profile = data.getJSONObject("profile")
        // Only the first application is read; with an empty array it is null and both application
        // fields become null.
        val application = data.getJSONArray("applications").optJSONObject(0)
        val merchants = data.getJSONArray("merchants").objects().map {
            Merchant(it.getString("merchant_id"), it.getJSONObject("merchants").getString("name"), it.getString("role"))
        }
        val account = Account(profile.getString("id"), profile.getString("display_name"), profile.getString("email"), profile.getString("role"), profile.getString("status"), application?.optString("status"), application?.nullable("review_note"), data.getString("current_session_id"), merchants)
        // The account role is copied into the session on every call.
        val current = sessions.read(); sessions.save(current.copy(accountRole = account.role))
        return account
    }

    suspend fun submitApplication(name: String, description: String, phone: String) {
        api.request("/v1/merchant-applications", body = JSONObject().put("business_name", name).put("business_description", description).put("phone", phone))
    }

    suspend fun select(merchantId: String) {
        val current = sessions.read()
        // Switching merchants clears the queue. The device credentials, consent and allowed
        // packages below are reset even when the same merchant is selected again.
        if (current.merchantId != merchantId) queue.clear()
        sessions.save(current.copy(merchantId = merchantId, deviceId = "", deviceToken = "", consent = false, allowedPackages = emptySet()))
    }

    suspend fun snapshot(): Snapshot {
        val current = sessions.read(); val key = current.baseUrl + "|" + current.merchantId; var offline = false; var saved = System.currentTimeMillis()
        val data = try {
            val fresh = api.request("/v1/dashboard", boundSession = current)
            // If the account, merchant or server changed while the request was in flight, this
            // throws CancellationException. The first catch rethrows it, so the fresh data is
            // neither cached nor returned.
            val now = sessions.read(); if (now.baseUrl != current.baseUrl || now.merchantId != current.merchantId || now.userId != current.userId) throw CancellationException("Account changed")
            queue.saveSnapshot(CachedMerchant(key, fresh, saved)); JSONObject(fresh)
        } catch (error: CancellationException) { throw error } catch (error: Exception) {
            // Fall back to the cached dashboard unless the server refused access
            if (error is ApiException && error.status in setOf(401, 403, 404)) throw error
            // With no cached copy the original error propagates. Otherwise the snapshot is marked
            // offline and keeps its original save time.
            val cached = queue.snapshot(key) ?: throw error; offline = true; saved = cached.savedAt; JSONObject(cached.snapshot)
        }
        // The check applies to cached data as well, so a cache from another environment is
        // rejected.
        require(data.getString("environment") == current.environment) { "Lingkungan server berubah" }
        val qrSources = data.getJSONArray("qr_sources"); val merchant = data.getJSONObject("merchant"); var policy = emptySet<String>()
        // The policy is fetched only online. Offline results carry an empty policy and leave the
        // stored allowed packages unchanged.
        if (!offline) {
            val profile = JSONObject(api.request("/v1/merchant/profile"))
            policy = profile.getJSONArray("allowed_sources").objects().map { it.getString("package_name") }.toSet()
            // Stored packages are narrowed to the server policy: for example, stored {a, b} with
            // policy {b, c} gives {b}, and the session is saved only when this changes it.
            val now = sessions.read(); val reconciled = now.allowedPackages intersect policy
            if (reconciled != now.allowedPackages) sessions.save(now.copy(allowedPackages = reconciled))
        }
        // The QR image comes from the last source. An empty array asks for index -1, which yields
        // null, so the image is null.
        return Snapshot(merchant.getString("name"), data.getString("role"), data.getString("environment"), data.getLong("verified_total_idr"), data.getJSONArray("intents").objects().map { it.payment() }, data.getJSONArray("signals").length(), qrSources.optJSONObject(qrSources.length() - 1)?.getString("image"), saved, offline, merchant.getString("identifier"), policy)
    }

    /**
     * The reference falls back to public_reference when nullable yields nothing for
     * external_reference. Each event becomes "to_status · source · occurred_at", and a missing
     * events array gives an empty list.
     */
    private fun JSONObject.payment() = Payment(
        getString("id"), nullable("external_reference") ?: getString("public_reference"), getLong("amount_idr"), getString("status"), getString("expires_at"), getString("qr_display"), nullable("verification_source"), nullable("verified_at"), nullable("provider_transaction_id"), optString("created_at"),
        optJSONArray("events")?.objects()?.map { "${it.getString("to_status")} · ${it.getString("source")} · ${it.getString("occurred_at")}" } ?: emptyList()
    )
    suspend fun detail(paymentId: String) = JSONObject(api.request("/v1/payments/$paymentId")).payment()

    suspend fun history(cursor: String? = null): Pair<List<Payment>, String?> {
        // The cursor is appended without URL encoding; pages hold at most 25 items, and the second
        // value is the next cursor or null.
        val suffix = cursor?.let { "&cursor=$it" }.orEmpty()
        val data = JSONObject(api.request("/v1/payments?limit=25$suffix"))
        return data.getJSONArray("data").objects().map { it.payment() } to data.nullable("next_cursor")
    }

    suspend fun create(amount: Long, reference: String, key: String): Payment {
        val body = JSONObject().put("amount_idr", amount).put("currency", "IDR").put("qr_mode", "STATIC_QRIS")
        // A blank reference is left out of the body entirely.
        if (reference.isNotBlank()) body.put("external_reference", reference)
        return JSONObject(api.request("/v1/payments", body = body, key = key)).payment()
    }
    suspend fun cancel(paymentId: String) { api.request("/v1/payments/$paymentId/cancel", body = JSONObject()) }

    /**
     * Enrollment runs in two requests: enroll returns a challenge, and redeem returns the device
     * credentials. A blank key becomes null, so both calls are made without a bearer override.
     */
    suspend fun enroll(name: String, packages: Set<String>, enrollmentKey: String = "") {
        val enrollmentKey = enrollmentKey.ifBlank { null }; val current = sessions.read()
        val started = JSONObject(api.request("/v1/auth/device/enroll", body = JSONObject().put("name", name).put("allowed_packages", JSONArray(packages.toList())).put("consent", true).put("empirically_verified", true), bearerOverride = enrollmentKey))
        val redeemed = JSONObject(api.request("/v1/auth/device/redeem", body = JSONObject().put("challenge_id", started.getString("challenge_id")).put("challenge", started.getString("challenge")), bearerOverride = enrollmentKey))
        // Uses the session read before enrollment, so the credentials are stored against the
        // merchant that was selected when the call began.
        require(redeemed.getString("merchant_id") == current.merchantId) { "Credential enrollment berasal dari merchant berbeda" }
        queue.clear(); sessions.save(current.copy(deviceId = redeemed.getString("device_id"), deviceToken = redeemed.getString("device_token"), deviceExpiresAt = redeemed.getString("expires_at"), consent = true, allowedPackages = packages))
    }

    /**
     * Requires a stored device id, then replaces only the token and its expiry.
     */
    suspend fun rotate() { val current = sessions.read(); require(current.deviceId.isNotBlank()); val data = JSONObject(api.request("/v1/merchant/devices/${current.deviceId}/rotate", body = JSONObject())); sessions.save(current.copy(deviceToken = data.getString("device_token"), deviceExpiresAt = data.getString("expires_at"))) }
    /**
     * The remote revoke is skipped without a device id. If it throws, the local reset below is not
     * reached.
     */
    suspend fun revoke() { val current = sessions.read(); if (current.deviceId.isNotBlank()) api.request("/v1/merchant/devices/${current.deviceId}/revoke", body = JSONObject()); queue.clear(); sessions.save(current.copy(deviceId = "", deviceToken = "", consent = false, allowedPackages = emptySet())) }
    /**
     * Flips consent each call, so calling it twice restores the previous state.
     */
    suspend fun pause() { val current = sessions.read(); sessions.save(current.copy(consent = !current.consent)) }
    /**
     * Keeps deviceId and drops only the token, consent and packages, with no server call.
     */
    suspend fun stopLocalMonitoring() { val current = sessions.read(); sessions.save(current.copy(deviceToken = "", consent = false, allowedPackages = emptySet())); queue.clear() }
    /**
     * Only the two listed format names are accepted; anything else throws before the session is
     * read.
     */
    suspend fun parserFormat(value: String) { require(value in setOf("RP_INDONESIAN", "IDR_INTEGER")); val current = sessions.read(); sessions.save(current.copy(parserFormat = value)) }

    /**
     * A session counts as revoked when revoked_at is present and non-null.
     */
    suspend fun activeSessions(): List<SessionInfo> = JSONArray(api.request("/v1/auth/sessions")).objects().map { SessionInfo(it.getString("id"), it.getString("device_name"), it.getString("last_seen_at"), it.getString("expires_at"), !it.isNull("revoked_at")) }
    suspend fun revokeSession(sessionId: String) { api.request("/v1/auth/sessions/$sessionId", method = "DELETE", body = JSONObject()) }
    suspend fun changePassword(password: String) { api.request("/v1/auth/password", body = JSONObject().put("password", password)) }

    suspend fun keys(): List<KeyInfo> = JSONArray(api.request("/v1/merchant/api-keys")).objects().map { KeyInfo(it.getString("id"), it.getString("name"), it.getString("public_id"), it.getString("layer"), it.getString("expires_at"), !it.isNull("revoked_at")) }

    suspend fun createKey(name: String, layer: String): String {
        // Any layer other than ENROLLMENT gets the payment and webhook scopes.
        val scopes = if (layer == "ENROLLMENT") listOf("devices:enroll") else listOf("payments:read", "payments:write", "webhooks:manage")
        val body = JSONObject().put("name", name).put("layer", layer).put("scopes", JSONArray(scopes)).put("expires_in_days", 30)
        // Returns the key string from the response; keys() below returns only metadata, not this
        // value.
        return JSONObject(api.request("/v1/merchant/api-keys", body = body)).getString("api_key")
    }

    suspend fun revokeKey(keyId: String) { api.request("/v1/merchant/api-keys/$keyId", method = "DELETE", body = JSONObject()) }
    suspend fun rotateKey(keyId: String): String = JSONObject(api.request("/v1/merchant/api-keys/$keyId/rotate", body = JSONObject())).getString("api_key")

    suspend fun logout(): Boolean {
        // Remote cleanup is best-effort; every local store is cleared regardless.
        var remote = true; try { revoke() } catch (e: Exception) { remote = false }; if (remote) try { api.request("/v1/auth/logout", body = JSONObject()) } catch (e: Exception) { remote = false }; queue.clear(); queue.clearSnapshots(); queue.clearQr(); sessions.clear(); return remote
    }

    /**
     * Runs on the IO dispatcher, and the cache key also includes the image path, so each server,
     * merchant and path pair is cached separately.
     */
    suspend fun image(path: String): Bitmap = withContext(Dispatchers.IO) {
        val current = sessions.read(); val key = "${current.baseUrl}|${current.merchantId}|$path"
        // Fresh bytes are cached before decoding. On failure the cached bytes are used, except for
        // 401, 403 or 404 responses, which propagate.
        val bytes = try { api.image(path).also { queue.saveQr(CachedQr(key, it)) } } catch (e: CancellationException) { throw e } catch (e: Exception) { if (e is ApiException && e.status in setOf(401, 403, 404)) throw e; queue.qr(key)?.bytes ?: throw e }
        // Read only the dimensions first to reject oversized images before decoding
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Undecodable data leaves the bounds non-positive and fails here. 4096×4096 (about 16.8M
        // pixels) is rejected, while 3000×4000 (exactly 12M) passes.
        require(bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096 && bounds.outWidth.toLong() * bounds.outHeight <= 12_000_000L)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("QR tidak dapat dibaca")
    }

    /**
     * NO_WRAP keeps the Base64 text on a single line inside the JSON string.
     */
    suspend fun upload(bytes: ByteArray, mime: String) { api.request("/v1/qr-sources", body = JSONObject().put("mime", mime).put("bytes_base64", Base64.encodeToString(bytes, Base64.NO_WRAP)).put("ownership_confirmed", true)) }
    /**
     * The server delete runs first; if it throws, the local queue is kept.
     */
    suspend fun deleteSignals() { api.request("/v1/privacy/signals", method = "DELETE", body = JSONObject()); queue.clear() }
    suspend fun export() = api.request("/v1/privacy/export")
    suspend fun realtimeConfig() = JSONObject(api.request("/v1/realtime/config"))
}
