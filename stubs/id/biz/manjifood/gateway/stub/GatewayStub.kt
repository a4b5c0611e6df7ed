// Stand-in for the MANJI gateway server, which can't be had: a small HTTPS server (MockWebServer)
// that keeps all of its state in memory and computes every answer from that state. Used by the
// tests and by the start command; it serves only what the app calls.
package id.biz.manjifood.gateway.stub

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private class Http(val status: Int, val code: String, message: String) : Exception(message)
private fun fail(status: Int, code: String, message: String): Nothing = throw Http(status, code, message)
private fun bad(message: String, code: String = "INVALID_REQUEST"): Nothing = fail(400, code, message)
private fun missing(what: String): Nothing = fail(404, "NOT_FOUND", "$what tidak ditemukan")
private fun unauthorized(): Nothing = fail(401, "UNAUTHORIZED", "Kredensial tidak valid atau kedaluwarsa")
private fun forbidden(): Nothing = fail(403, "FORBIDDEN", "Akses ditolak")
private fun Any?.orNull(): Any = this ?: JSONObject.NULL
private fun iso(i: Instant?): Any = i?.toString() ?: JSONObject.NULL
private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
private fun sha(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
private fun uuid() = UUID.randomUUID().toString()
private operator fun MatchResult.get(i: Int) = groupValues[i]
private fun JSONObject.text(k: String): String? = if (isNull(k)) null else optString(k).trim().ifEmpty { null }
private fun JSONObject.need(k: String): String = text(k) ?: bad("$k wajib diisi")
private fun JSONObject.raw(k: String): String = if (isNull(k)) "" else optString(k)
private fun JSONObject.whole(k: String): Long? = when (val v = opt(k)) {
    null, JSONObject.NULL -> null
    is Int, is Long -> (v as Number).toLong()
    else -> bad("$k harus bilangan bulat")
}
private fun ByteArray.starts(vararg b: Int) = size >= b.size && b.indices.all { this[it] == b[it].toByte() }
private fun json(status: Int, body: Any): MockResponse =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
private fun err(status: Int, code: String, message: String) =
    json(status, JSONObject().put("error", JSONObject().put("code", code).put("message", message)))
private fun url(r: RecordedRequest): HttpUrl = ("https://stub" + (r.path ?: "/")).toHttpUrlOrNull() ?: bad("Path tidak valid")

class GatewayStub(val environment: String = "sandbox") : Closeable {
    init { require(environment == "sandbox" || environment == "production") }

    private val lock = Any()
    private val rng = SecureRandom()
    private fun random(n: Int) = ByteArray(n).also(rng::nextBytes)
    private fun secret() = Base64.getUrlEncoder().withoutPadding().encodeToString(random(32))

    var accessTtlSeconds: Long = 3600
    var paymentTtlSeconds: Long = 1800
    /** Allowed source packages of merchants created from now on. */
    var defaultPolicy: List<String> = listOf("id.dana", "com.gojek.app", "ovo.id", "com.bca")
    /** Serve APK bytes that differ from the announced sha256 (same length). */
    @Volatile var corruptDownload = false
    val anonKey: String = "anon_" + secret()

    private var server: MockWebServer? = null
    private var updates: MockWebServer? = null
    val origin: String get() = "https://127.0.0.1:${checkNotNull(server) { "start() first" }.port}"

    private class User(val id: String, val email: String, var name: String, var hash: String, var role: String, var verified: Boolean) {
        var status = "ACTIVE"
        val apps = mutableListOf<JSONObject>()
        fun json() = JSONObject().put("id", id).put("display_name", name).put("email", email).put("role", role).put("status", status)
    }
    private class Sess(val id: String, val user: User, val device: String, var access: String, var refresh: String, var accessExp: Long, val expires: Instant) {
        var seen = now(); var revoked: Instant? = null
        fun json() = JSONObject().put("id", id).put("device_name", device).put("last_seen_at", iso(seen)).put("expires_at", iso(expires)).put("revoked_at", iso(revoked))
    }
    private class Otp(val user: User, val type: String, val expires: Instant)
    private class Qr(val id: String, val mime: String, val bytes: ByteArray) {
        fun json() = JSONObject().put("id", id).put("image", "/v1/qr-sources/$id/image")
    }
    private inner class Merchant(val id: String, val name: String, val identifier: String, val policy: List<String>) {
        val members = linkedMapOf<String, String>()
        val qrs = mutableListOf<Qr>(); val payments = mutableListOf<Pay>(); val signals = mutableListOf<JSONObject>()
        val idem = mutableMapOf<String, Pay>(); val hashes = mutableSetOf<String>()
        val devices = mutableListOf<Device>(); val keys = mutableListOf<Key>()
        fun json() = JSONObject().put("id", id).put("name", name).put("identifier", identifier)
    }
    private inner class Pay(val id: String, val merchant: Merchant, val ref: String, val ext: String?, val amount: Long, val qr: String, val created: Instant, val expires: Instant) {
        var status = "PENDING"; var source: String? = null; var verifiedAt: Instant? = null; var tx: String? = null
        val events = mutableListOf<JSONObject>()
        fun json() = JSONObject().put("id", id).put("public_reference", ref).put("external_reference", ext.orNull()).put("amount_idr", amount)
            .put("status", status).put("expires_at", iso(expires)).put("qr_display", "/v1/qr-sources/$qr/image")
            .put("verification_source", source.orNull()).put("verified_at", iso(verifiedAt))
            .put("provider_transaction_id", tx.orNull()).put("created_at", iso(created)).put("events", JSONArray(events))
        fun move(to: String, by: String, at: Instant = now(), type: String = "UPDATE") {
            status = to
            events.add(JSONObject().put("to_status", to).put("source", by).put("occurred_at", at.toString()))
            broadcast(this, type)
        }
        fun paid(by: String, transaction: String) { val t = now(); source = by; verifiedAt = t; tx = transaction; move("PAID", by, t) }
    }
    private class Device(val id: String, val merchant: Merchant, val name: String, val packages: List<String>, var token: String, var expires: Instant) { var revoked: Instant? = null }
    private class Key(val id: String, val name: String, val publicId: String, val layer: String, val scopes: List<String>, val expires: Instant) {
        var hash = ""; var revoked: Instant? = null
        fun json() = JSONObject().put("id", id).put("name", name).put("public_id", publicId).put("layer", layer).put("scopes", JSONArray(scopes))
            .put("expires_at", iso(expires)).put("revoked_at", iso(revoked))
    }
    private class Challenge(val id: String, val merchant: Merchant, val secret: String, val name: String, val packages: List<String>, val expires: Instant)

    private val users = linkedMapOf<String, User>()
    private val sessions = mutableListOf<Sess>()
    private val otps = mutableMapOf<String, Otp>()
    private val mails = mutableMapOf<String, MutableList<String>>()
    private val merchants = linkedMapOf<String, Merchant>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val sockets = linkedMapOf<WebSocket, Socket>()

    // ---- accounts and tokens

    private fun hash(password: String): String { val salt = hex(random(16)); return salt + ":" + hex(sha("$salt:$password".toByteArray())) }
    private fun User.check(password: String) = hash.substringBefore(':').let { hash == it + ":" + hex(sha("$it:$password".toByteArray())) }
    private fun Sess.live() = revoked == null && accessExp > System.currentTimeMillis() && now().isBefore(expires)
    private fun email(b: JSONObject) = b.text("email")?.lowercase()
    private fun delivery() = JSONObject().put("delivery", if (environment == "sandbox") "sandbox_mailbox" else "email")

    private fun mail(u: User, type: String) {
        val token = hex(random(24))
        otps[token] = Otp(u, type, now().plus(24, ChronoUnit.HOURS))
        mails.getOrPut(u.email) { mutableListOf() }.add("$origin/auth/confirm?token_hash=$token&type=$type")
    }

    private fun signIn(u: User, device: String): JSONObject {
        val s = Sess(uuid(), u, device.take(100), "mat_" + secret(), "mrt_" + secret(), System.currentTimeMillis() + accessTtlSeconds * 1000, now().plus(30, ChronoUnit.DAYS))
        sessions.add(s)
        return tokens(s)
    }
    private fun tokens(s: Sess) = JSONObject().put("access_token", s.access).put("refresh_token", s.refresh).put("expires_at", s.accessExp / 1000)
        .put("user_id", s.user.id).put("environment", environment)

    private fun live(token: String?) = sessions.firstOrNull { token != null && it.access == token }?.takeIf { it.live() }
    private fun auth(token: String?): Sess = (live(token) ?: unauthorized()).also { it.seen = now() }
    private fun memberships(u: User) = merchants.values.filter { u.id in it.members }.map { it to it.members.getValue(u.id) }
    private fun member(u: User, id: String?): Merchant =
        merchants[id]?.takeIf { u.id in it.members } ?: forbidden()

    private fun register(b: JSONObject): JSONObject {
        val e = b.need("email").lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+").matches(e)) bad("Email tidak valid", "INVALID_EMAIL")
        val password = b.raw("password")
        if (password.length < 8) bad("Kata sandi minimal 8 karakter", "WEAK_PASSWORD")
        val name = b.need("display_name").take(100)
        if (e in users) fail(409, "EMAIL_TAKEN", "Email sudah terdaftar")
        val u = User(uuid(), e, name, hash(password), "PENDING", false)
        users[e] = u; mail(u, "email")
        return delivery().put("user_id", u.id)
    }

    private fun login(b: JSONObject): JSONObject {
        val u = email(b)?.let { users[it] }
        if (u == null || !u.check(b.raw("password"))) fail(401, "INVALID_CREDENTIALS", "Email atau kata sandi salah")
        if (!u.verified) fail(403, "EMAIL_NOT_VERIFIED", "Verifikasi email terlebih dahulu")
        return signIn(u, b.text("device_name") ?: "Perangkat")
    }

    private fun verify(b: JSONObject): JSONObject {
        val token = b.need("token_hash"); val type = b.need("type"); val o = otps[token]
        if (o == null || o.type != type || !now().isBefore(o.expires)) bad("Tautan tidak valid atau kedaluwarsa", "INVALID_TOKEN")
        otps.remove(token)
        o.user.verified = true
        return signIn(o.user, if (type == "recovery") "Pemulihan akun" else "Verifikasi email")
    }

    private fun refresh(b: JSONObject): JSONObject {
        val token = b.need("refresh_token")
        val s = sessions.firstOrNull { it.refresh == token }?.takeIf { it.revoked == null && now().isBefore(it.expires) }
            ?: fail(401, "INVALID_REFRESH_TOKEN", "Sesi berakhir. Masuk kembali.")
        s.access = "mat_" + secret(); s.refresh = "mrt_" + secret()
        s.accessExp = System.currentTimeMillis() + accessTtlSeconds * 1000; s.seen = now()
        return tokens(s)
    }

    private fun me(s: Sess) = JSONObject().put("profile", s.user.json()).put("applications", JSONArray(s.user.apps))
        .put("merchants", JSONArray(memberships(s.user).map { (m, role) ->
            JSONObject().put("merchant_id", m.id).put("role", role).put("merchants", JSONObject().put("name", m.name).put("identifier", m.identifier))
        })).put("current_session_id", s.id)

    private fun newMerchant(name: String, owner: User): Merchant {
        val m = Merchant(uuid(), name, "MJ-" + hex(random(4)).uppercase(), defaultPolicy.toList())
        m.members[owner.id] = "OWNER"; merchants[m.id] = m; owner.role = "MERCHANT"
        return m
    }

    // ---- payments, QR, devices

    private fun sweep(m: Merchant) {
        val t = now()
        m.payments.filter { it.status == "PENDING" && !t.isBefore(it.expires) }.forEach { it.move("EXPIRED", "SYSTEM", it.expires) }
    }

    private fun create(m: Merchant, amount: Long, ext: String?): Pay {
        if (amount !in 1L..10_000_000L) bad("Nominal harus Rp1–Rp10.000.000", "INVALID_AMOUNT")
        if (ext != null && ext.length > 64) bad("Referensi maksimal 64 karakter")
        val qr = m.qrs.lastOrNull() ?: fail(409, "QR_SOURCE_REQUIRED", "Unggah QR merchant terlebih dahulu")
        val t = now(); val id = uuid()
        val p = Pay(id, m, "PAY-" + id.take(8).uppercase(), ext, amount, qr.id, t, t.plusSeconds(paymentTtlSeconds))
        m.payments.add(p); p.move("PENDING", "MERCHANT_API", t, "INSERT")
        return p
    }

    private fun addQr(m: Merchant, mime: String, bytes: ByteArray): Qr {
        if (mime != "image/png" && mime != "image/jpeg") bad("Gunakan image/png atau image/jpeg", "INVALID_IMAGE")
        if (bytes.size > 750_000) fail(413, "PAYLOAD_TOO_LARGE", "Gambar maksimal 750.000 byte")
        val ok = if (mime == "image/png") bytes.starts(0x89, 0x50, 0x4E, 0x47) else bytes.starts(0xFF, 0xD8, 0xFF)
        if (!ok) bad("Isi berkas bukan $mime", "INVALID_IMAGE")
        return Qr(uuid(), mime, bytes.copyOf()).also { m.qrs.add(it) }
    }

    private fun keyFor(secret: String): Pair<Merchant, Key>? {
        val h = hex(sha(secret.toByteArray()))
        return merchants.values.flatMap { m -> m.keys.map { m to it } }.firstOrNull { it.second.hash == h && it.second.revoked == null && now().isBefore(it.second.expires) }
    }
    private fun issue(k: Key): String = ("mk_" + k.layer.lowercase() + "_" + secret()).also { k.hash = hex(sha(it.toByteArray())) }

    // enroll/redeem: access token of a member (X-Merchant-Id) or an ENROLLMENT key
    private fun Req.enroller(): Merchant {
        val t = token ?: unauthorized()
        if (sessions.any { it.access == t }) return merchant
        val (m, k) = keyFor(t) ?: unauthorized()
        if (k.layer != "ENROLLMENT") forbidden()
        r.getHeader("X-Merchant-Id")?.takeIf { it.isNotBlank() && it != m.id }?.let { forbidden() }
        return m
    }

    // ---- realtime

    private fun liveFor(token: String?, m: Merchant?) = live(token)?.takeIf { m != null && it.user.id in m.members }

    private fun broadcast(p: Pay, type: String) {
        val record = JSONObject().put("id", p.id).put("merchant_id", p.merchant.id).put("status", p.status).put("amount_idr", p.amount)
            .put("verified_at", iso(p.verifiedAt))
        for ((ws, sub) in sockets) {
            val s = sub.session ?: continue
            if (sub.merchant !== p.merchant || s.revoked != null || s.user.id !in p.merchant.members) continue
            val data = JSONObject().put("schema", "public").put("table", "payment_intents").put("type", type)
                .put("commit_timestamp", now().toString()).put("record", record)
            ws.send(JSONObject().put("topic", sub.topic).put("event", "postgres_changes").put("ref", JSONObject.NULL)
                .put("payload", JSONObject().put("ids", JSONArray().put(1)).put("data", data)).toString())
        }
    }

    private inner class Socket : WebSocketListener() {
        var merchant: Merchant? = null; var session: Sess? = null; var topic = ""
        override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(lock) { sockets[webSocket] = this } }
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) {
                val f = runCatching { JSONObject(text) }.getOrNull() ?: return
                val t = f.optString("topic")
                val token = f.optJSONObject("payload")?.text("access_token")
                fun send(event: String, status: String?, response: JSONObject = JSONObject()) = webSocket.send(JSONObject().put("topic", t).put("event", event)
                    .put("ref", f.opt("ref")).put("join_ref", f.opt("join_ref"))
                    .put("payload", if (status == null) response else JSONObject().put("status", status).put("response", response)).toString())
                when (f.optString("event")) {
                    "heartbeat" -> send("phx_reply", "ok")
                    "phx_join" -> {
                        val m = if (t.startsWith("realtime:merchant:")) merchants[t.removePrefix("realtime:merchant:")] else null
                        val s = liveFor(token, m)
                        if (s == null || m == null) send("phx_reply", "error", JSONObject().put("reason", "Unauthorized"))
                        else {
                            merchant = m; session = s; topic = t
                            send("phx_reply", "ok")
                        }
                    }
                    "access_token" -> if (t == topic && merchant != null) {
                        val s = liveFor(token, merchant)
                        if (s != null) session = s else { merchant = null; session = null; topic = ""; send("phx_error", null, JSONObject().put("reason", "Token expired")) }
                    }
                    "phx_leave" -> { merchant = null; session = null; topic = ""; send("phx_reply", "ok") }
                    else -> send("phx_reply", "error", JSONObject().put("reason", "Unknown event"))
                }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); forget(webSocket) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
        private fun forget(webSocket: WebSocket) { synchronized(lock) { sockets.remove(webSocket) } }
    }

    // ---- HTTP

    private inner class Req(val r: RecordedRequest) {
        val url = url(r)
        val body: JSONObject by lazy {
            try { JSONObject(r.body.clone().readUtf8()) } catch (e: JSONException) { bad("JSON tidak valid", "INVALID_JSON") }
        }
        val token: String? get() = r.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()?.ifEmpty { null }
        val session: Sess by lazy { auth(token) }
        val user: User get() = session.user
        val merchant: Merchant by lazy { member(user, r.getHeader("X-Merchant-Id")).also { sweep(it) } }
        fun payment(id: String) = merchant.payments.firstOrNull { it.id == id } ?: missing("Pembayaran")
        fun key(id: String) = merchant.keys.firstOrNull { it.id == id } ?: missing("Kunci")
    }

    private inner class Route(val method: String, path: String, val run: Req.(MatchResult) -> Any) { val regex = Regex(path) }

    private val routes: List<Route> = listOf(
        Route("GET", "/health") { JSONObject().put("status", "ok").put("environment", environment) },
        Route("POST", "/v1/auth/register") { register(body) },
        Route("POST", "/v1/auth/login") { login(body) },
        Route("POST", "/v1/auth/verify") { verify(body) },
        Route("POST", "/v1/auth/refresh") { refresh(body) },
        Route("POST", "/v1/auth/resend-verification") { email(body)?.let { users[it] }?.takeIf { !it.verified }?.let { mail(it, "email") }; delivery() },
        Route("POST", "/v1/auth/reset-password") { email(body)?.let { users[it] }?.let { mail(it, "recovery") }; delivery() },
        Route("POST", "/v1/auth/logout") { session.revoked = now(); JSONObject() },
        Route("POST", "/v1/auth/password") {
            val s = session; val password = body.raw("password")
            if (password.length < 12) bad("Kata sandi minimal 12 karakter", "WEAK_PASSWORD")
            s.user.hash = hash(password)
            sessions.filter { it.user === s.user && it !== s && it.revoked == null }.forEach { it.revoked = now() }
            JSONObject()
        },
        Route("GET", "/v1/auth/me") { me(session) },
        Route("GET", "/v1/auth/sessions") { val u = user; JSONArray(sessions.filter { it.user === u }.asReversed().map { it.json() }) },
        Route("DELETE", "/v1/auth/sessions/([^/]+)") { g ->
            val u = user
            val s = sessions.firstOrNull { it.id == g[1] && it.user === u } ?: missing("Sesi")
            if (s.revoked == null) s.revoked = now()
            JSONObject()
        },
        Route("POST", "/v1/merchant-applications") {
            val u = user
            if (u.role != "PENDING") fail(409, "APPLICATION_NOT_ALLOWED", "Hanya akun PENDING")
            val b = body
            JSONObject().put("id", uuid()).put("status", "SUBMITTED").put("review_note", JSONObject.NULL)
                .put("business_name", b.need("business_name").take(120)).put("business_description", b.text("business_description").orEmpty().take(1000))
                .put("phone", b.need("phone").take(32)).put("created_at", iso(now())).also { u.apps.add(0, it) }
        },
        Route("GET", "/v1/dashboard") {
            val m = merchant
            JSONObject().put("environment", environment).put("role", m.members[user.id]).put("merchant", m.json())
                .put("verified_total_idr", m.payments.filter { it.status == "PAID" }.sumOf { it.amount })
                .put("intents", JSONArray(m.payments.asReversed().take(20).map { it.json() }))
                .put("signals", JSONArray(m.signals)).put("qr_sources", JSONArray(m.qrs.map { it.json() }))
        },
        Route("GET", "/v1/merchant/profile") {
            val m = merchant
            JSONObject().put("merchant", m.json()).put("role", m.members[user.id])
                .put("allowed_sources", JSONArray(m.policy.map { JSONObject().put("package_name", it) }))
        },
        Route("GET", "/v1/payments") {
            val all = merchant.payments.asReversed()
            val limit = url.queryParameter("limit")?.let { it.toIntOrNull() ?: bad("limit tidak valid") }?.coerceIn(1, 100) ?: 25
            val start = url.queryParameter("cursor")?.let { c ->
                val id = runCatching { String(Base64.getUrlDecoder().decode(c)) }.getOrNull()
                all.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.plus(1) ?: bad("Cursor tidak valid", "INVALID_CURSOR")
            } ?: 0
            val page = all.drop(start).take(limit)
            val next = if (start + page.size < all.size) Base64.getUrlEncoder().withoutPadding().encodeToString(page.last().id.toByteArray()) else null
            JSONObject().put("data", JSONArray(page.map { it.json() })).put("next_cursor", next.orNull())
        },
        Route("POST", "/v1/payments") {
            val m = merchant; val b = body
            val key = r.getHeader("Idempotency-Key")?.trim()?.ifEmpty { null } ?: bad("Idempotency-Key wajib diisi")
            val amount = b.whole("amount_idr") ?: bad("amount_idr wajib diisi", "INVALID_AMOUNT")
            b.text("currency")?.let { if (it != "IDR") bad("Hanya IDR") }
            val ext = b.text("external_reference")
            m.idem[key]?.let { p ->
                if (p.amount != amount || p.ext != ext) fail(409, "IDEMPOTENCY_CONFLICT", "Idempotency-Key sudah dipakai")
                return@Route p.json()
            }
            create(m, amount, ext).also { m.idem[key] = it }.json()
        },
        Route("GET", "/v1/payments/([^/]+)") { payment(it[1]).json() },
        Route("POST", "/v1/payments/([^/]+)/cancel") {
            val p = payment(it[1])
            if (p.status != "PENDING") fail(409, "INVALID_STATE", "Pembayaran sudah ${p.status}")
            p.move("CANCELLED", "MERCHANT"); p.json()
        },
        Route("POST", "/v1/qr-sources") {
            val m = merchant; val b = body
            if (!b.optBoolean("ownership_confirmed")) bad("Konfirmasi kepemilikan QR")
            val bytes = runCatching { Base64.getMimeDecoder().decode(b.need("bytes_base64")) }.getOrElse { bad("Base64 tidak valid", "INVALID_IMAGE") }
            addQr(m, b.need("mime"), bytes).json()
        },
        Route("GET", "/v1/qr-sources/([^/]+)/image") { g ->
            val q = merchant.qrs.firstOrNull { it.id == g[1] } ?: missing("QR")
            MockResponse().setHeader("Content-Type", q.mime).setBody(Buffer().write(q.bytes))
        },
        Route("POST", "/v1/auth/device/enroll") {
            val m = enroller(); val b = body
            if (!b.optBoolean("consent")) bad("Persetujuan diperlukan")
            val array = b.optJSONArray("allowed_packages") ?: bad("allowed_packages wajib diisi")
            val packages = (0 until array.length()).map { array.getString(it) }.distinct()
            if (packages.isEmpty()) bad("allowed_packages wajib diisi")
            packages.firstOrNull { it !in m.policy }?.let { bad("$it tidak diizinkan", "PACKAGE_NOT_ALLOWED") }
            val c = Challenge(uuid(), m, hex(random(24)), b.need("name").take(80), packages, now().plus(10, ChronoUnit.MINUTES))
            challenges[c.id] = c
            JSONObject().put("challenge_id", c.id).put("challenge", c.secret).put("expires_at", c.expires.toString())
        },
        Route("POST", "/v1/auth/device/redeem") {
            val m = enroller(); val b = body
            val c = challenges[b.need("challenge_id")] ?: bad("Challenge tidak valid")
            if (c.merchant !== m) forbidden()
            if (!now().isBefore(c.expires) || c.secret != b.need("challenge")) bad("Challenge tidak valid")
            challenges.remove(c.id)
            val d = Device(uuid(), m, c.name, c.packages, "mdt_" + secret(), now().plus(30, ChronoUnit.DAYS)).also { m.devices.add(it) }
            JSONObject().put("merchant_id", m.id).put("device_id", d.id).put("device_token", d.token).put("expires_at", d.expires.toString())
        },
        Route("POST", "/v1/merchant/devices/([^/]+)/(rotate|revoke)") { g ->
            val d = merchant.devices.firstOrNull { it.id == g[1] } ?: missing("Perangkat")
            if (g[2] == "revoke") { if (d.revoked == null) d.revoked = now(); JSONObject() }
            else {
                if (d.revoked != null) fail(409, "DEVICE_REVOKED", "Perangkat sudah dicabut")
                d.token = "mdt_" + secret(); d.expires = now().plus(30, ChronoUnit.DAYS)
                JSONObject().put("device_token", d.token).put("expires_at", d.expires.toString())
            }
        },
        Route("POST", "/v1/devices/events") {
            if (r.bodySize > 16_384) fail(413, "PAYLOAD_TOO_LARGE", "Terlalu besar")
            val t = token
            val d = merchants.values.flatMap { it.devices }.firstOrNull { t != null && it.token == t }?.takeIf { it.revoked == null && now().isBefore(it.expires) }
                ?: unauthorized()
            val m = d.merchant; val b = body
            if (b.need("device_id") != d.id) forbidden()
            val pkg = b.need("source_package")
            if (pkg !in d.packages) bad("Sumber tidak diizinkan", "SOURCE_NOT_ALLOWED")
            val hash = b.need("dedup_hash")
            val amount = b.whole("amount_idr")?.also { if (it <= 0) bad("amount_idr tidak valid") }
            if (hash in m.hashes) fail(409, "DUPLICATE", "Sinyal sudah diterima")
            m.hashes.add(hash); sweep(m)
            val match = amount?.let { a -> m.payments.firstOrNull { it.status == "PENDING" && it.amount == a } }
            val id = b.text("signal_id") ?: uuid()
            m.signals.add(JSONObject().put("id", id).put("device_id", d.id).put("source_package", pkg).put("amount_idr", amount.orNull())
                .put("posted_at", b.text("posted_at").orNull()).put("source_type", b.text("source_type") ?: "ANDROID_NOTIFICATION")
                .put("received_at", now().toString()).put("matched_payment_id", match?.id.orNull()))
            match?.paid("ANDROID_NOTIFICATION", id)
            JSONObject().put("matched_payment_id", match?.id.orNull())
        },
        Route("GET", "/v1/merchant/api-keys") { JSONArray(merchant.keys.map { it.json() }) },
        Route("POST", "/v1/merchant/api-keys") {
            val m = merchant; val b = body; val layer = b.need("layer")
            if (layer !in setOf("ENROLLMENT", "SANDBOX", "PRODUCTION")) bad("Layer tidak dikenal")
            val days = b.whole("expires_in_days") ?: 30L
            if (days !in 1L..365L) bad("expires_in_days harus 1..365")
            val scopes = b.optJSONArray("scopes")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
            val k = Key(uuid(), b.need("name").take(80), "pk_" + hex(random(6)), layer, scopes, now().plus(days, ChronoUnit.DAYS)).also { m.keys.add(it) }
            k.json().put("api_key", issue(k))
        },
        Route("DELETE", "/v1/merchant/api-keys/([^/]+)") { val k = key(it[1]); if (k.revoked == null) k.revoked = now(); JSONObject() },
        Route("POST", "/v1/merchant/api-keys/([^/]+)/rotate") {
            val k = key(it[1])
            if (k.revoked != null || !now().isBefore(k.expires)) fail(409, "KEY_REVOKED", "Kunci sudah dicabut")
            JSONObject().put("id", k.id).put("public_id", k.publicId).put("api_key", issue(k))
        },
        Route("DELETE", "/v1/privacy/signals") { val m = merchant; val n = m.signals.size; m.signals.clear(); JSONObject().put("deleted", n) },
        Route("GET", "/v1/privacy/export") {
            val u = user; val ms = memberships(u)
            ms.forEach { sweep(it.first) }
            JSONObject().put("exported_at", now().toString()).put("profile", u.json()).put("applications", JSONArray(u.apps))
                .put("sessions", JSONArray(sessions.filter { it.user === u }.map { it.json() }))
                .put("merchants", JSONArray(ms.map { (m, role) -> m.json().put("role", role) }))
                .put("payments", JSONArray(ms.flatMap { (m, _) -> m.payments.map { it.json().put("merchant_id", m.id) } }))
                .put("signals", JSONArray(ms.flatMap { it.first.signals }))
        },
        Route("GET", "/v1/realtime/config") {
            val m = merchant
            if (environment != "production") JSONObject().put("enabled", false)
            else JSONObject().put("enabled", true).put("url", origin).put("anon_key", anonKey).put("schema", "public")
                .put("table", "payment_intents").put("merchant_id", m.id).put("access_token", session.access)
        },
        Route("GET", "/realtime/v1/websocket") {
            if (url.queryParameter("apikey") != anonKey) unauthorized()
            MockResponse().withWebSocketUpgrade(Socket())
        },
    )

    private fun handle(r: RecordedRequest, table: List<Route>): MockResponse {
        val req = Req(r)
        val hits = table.mapNotNull { route -> route.regex.matchEntire(req.url.encodedPath)?.let { route to it } }
        if (hits.isEmpty()) missing("Endpoint")
        val (route, match) = hits.firstOrNull { it.first.method == r.method } ?: fail(405, "METHOD_NOT_ALLOWED", "Metode tidak didukung")
        return when (val out = route.run(req, match)) { is MockResponse -> out; else -> json(200, out) }
    }

    private fun serve(port: Int, table: List<Route>) = MockWebServer().also { web ->
        web.useHttps(ssl.socketFactory, false)
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                while (web.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // recorded requests are not kept
                return try { synchronized(lock) { handle(request, table) } } catch (e: Http) { err(e.status, e.code, e.message ?: e.code) }
                catch (e: JSONException) { err(400, "INVALID_REQUEST", e.message ?: "Permintaan tidak valid") }
                catch (e: Exception) { err(500, "INTERNAL", e.toString()) }
            }
        }
        web.start(InetAddress.getByName("127.0.0.1"), port)
    }

    private val ssl: SSLContext by lazy {
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore") ?: error("System property stub.keystore is not set")).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    fun start(): GatewayStub { check(server == null); server = serve(0, routes); return this }

    // ---- administration and test helpers (the "other side" of the server)

    private fun userOf(email: String) = requireNotNull(users[email.trim().lowercase()]) { "No account $email" }
    private fun merchantOf(id: String) = requireNotNull(merchants[id]) { "No merchant $id" }

    fun mailbox(email: String): List<String> = synchronized(lock) { mails[email.trim().lowercase()].orEmpty().toList() }

    private fun review(email: String, status: String, note: String?) = userOf(email).let { u ->
        val app = checkNotNull(u.apps.firstOrNull { it.optString("status") == "SUBMITTED" }) { "No submitted application for $email" }
        app.put("status", status).put("review_note", note.orNull())
        u to app.getString("business_name")
    }

    /** Approves the latest SUBMITTED application; returns the new merchant's id. */
    fun approve(email: String, note: String? = null): String = synchronized(lock) { review(email, "APPROVED", note).let { (u, name) -> newMerchant(name, u).id } }

    fun reject(email: String, note: String) { synchronized(lock) { review(email, "REJECTED", note) } }

    fun setAccount(email: String, role: String? = null, status: String? = null) = synchronized(lock) {
        val u = userOf(email); role?.let { u.role = it }; status?.let { u.status = it }
    }

    fun merchant(email: String, password: String, vararg names: String): String = synchronized(lock) {
        val e = email.trim().lowercase()
        val u = users.getOrPut(e) { User(uuid(), e, e.substringBefore('@'), "", "MERCHANT", true) }
        u.hash = hash(password); u.verified = true; u.status = "ACTIVE"
        names.toList().ifEmpty { listOf("Toko Uji") }.map { newMerchant(it, u) }.first().id
    }

    fun qrSource(merchantId: String, bytes: ByteArray, mime: String = "image/png"): String = synchronized(lock) {
        addQr(merchantOf(merchantId), mime, bytes).id
    }

    fun payment(merchantId: String, amountIdr: Long, reference: String? = null): String = synchronized(lock) {
        create(merchantOf(merchantId), amountIdr, reference).id
    }

    fun payments(merchantId: String): List<JSONObject> = synchronized(lock) {
        merchantOf(merchantId).also(::sweep).payments.asReversed().map { it.json() }
    }

    fun signals(merchantId: String): List<JSONObject> = synchronized(lock) { merchantOf(merchantId).signals.map { JSONObject(it.toString()) } }

    fun expireAccessTokens() = synchronized(lock) { val t = System.currentTimeMillis() - 1; sessions.forEach { if (it.accessExp > t) it.accessExp = t } }

    fun settle(paymentId: String) = synchronized(lock) {
        val p = merchants.values.flatMap { it.payments }.firstOrNull { it.id == paymentId } ?: throw IllegalArgumentException(paymentId)
        sweep(p.merchant)
        check(p.status == "PENDING") { "Payment is ${p.status}" }
        p.paid("BANK_CALLBACK", "BANK-" + hex(random(6)).uppercase())
    }

    // ---- app updates for https://api.service.example (resolved to 127.0.0.1 by the run's hosts file)

    fun startUpdates(apk: File, signerSha256: String, versionCode: Int = 4, versionName: String = "0.4.0", minSdk: Int = 26,
                     notes: List<String> = listOf("MANJI Gateway $versionName")): GatewayStub {
        val bytes = apk.readBytes()
        require(bytes.isNotEmpty()) { "empty apk" }
        val id = uuid(); val file = "/v1/app/releases/$id/file"
        val release = JSONObject().put("id", id).put("application_id", "id.biz.manjifood.gateway").put("version_code", versionCode)
            .put("version_name", versionName).put("size_bytes", bytes.size.toLong()).put("sha256", hex(sha(bytes)))
            .put("signer_sha256", signerSha256.lowercase()).put("min_sdk", minSdk).put("notes", JSONArray(notes))
            .put("download_path", "/v1/app/releases/$id/download")
        updates?.shutdown()
        updates = serve(443, listOf(
            Route("GET", "/v1/app/version") {
                if ((url.queryParameter("channel") ?: "stable") != "stable") JSONObject().put("available", false)
                else JSONObject().put("available", true).put("distribution_environment", "production").put("release", release)
            },
            Route("GET", "/v1/app/releases/$id/download") { MockResponse().setResponseCode(307).setHeader("Location", file) },
            Route("GET", file) {
                MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(if (corruptDownload) bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() } else bytes))
            },
        ))
        return this
    }

    override fun close() {
        synchronized(lock) { sockets.keys.toList() }.forEach { it.close(1001, null) } // server-side sockets have no call to cancel
        updates?.shutdown(); updates = null
        server?.shutdown()
    }
}
