package id.biz.manjifood.gateway

import id.biz.manjifood.gateway.stub.GatewayStub
import okhttp3.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.*
import java.util.concurrent.*
import org.junit.Test
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith

@RunWith(org.robolectric.RobolectricTestRunner::class)
class StubSmokeTest {
    val client = OkHttpClient.Builder().followRedirects(false).build()
    var failures = 0
    fun check(c: Boolean, what: String) { if (!c) { failures++; println("FAIL: $what") } else println("ok: $what") }
    class R(val code: Int, val body: String, val headers: Headers) { val json get() = JSONObject(body) }
    fun call(base: String, path: String, method: String = "GET", body: Any? = null, token: String? = null, merchant: String? = null, key: String? = null): R {
        val b = Request.Builder().url(base + path)
        token?.let { b.header("Authorization", "Bearer $it") }
        merchant?.let { b.header("X-Merchant-Id", it) }
        key?.let { b.header("Idempotency-Key", it) }
        b.method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        client.newCall(b.build()).execute().use { return R(it.code, it.body!!.string(), it.headers) }
    }
    @Test fun smoke() {

    val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 13, 10, 26, 10, 0, 0)
    GatewayStub("production").start().use { s ->
        val o = s.origin; println(o)
        check(call(o, "/health").json.getString("environment") == "production", "health")
        check(call(o, "/nope").code == 404, "404")
        check(call(o, "/health", "POST", JSONObject()).code == 405, "405")
        check(call(o, "/v1/auth/login", "POST", "{bad").code == 400, "bad json")
        val reg = call(o, "/v1/auth/register", "POST", JSONObject().put("email", "A@x.id").put("password", "rahasia-panjang").put("display_name", "Ani"))
        check(reg.code == 200 && reg.json.getString("delivery") == "email", "register ${reg.body}")
        val link = s.mailbox("a@x.id").single(); println(link)
        check(call(o, "/v1/auth/login", "POST", JSONObject().put("email", "a@x.id").put("password", "rahasia-panjang")).code == 403, "unverified 403")
        val hash = link.substringAfter("token_hash=").substringBefore("&")
        val tok = call(o, "/v1/auth/verify", "POST", JSONObject().put("token_hash", hash).put("type", "email")).json
        check(call(o, "/v1/auth/verify", "POST", JSONObject().put("token_hash", hash).put("type", "email")).code == 400, "token single use")
        var at = tok.getString("access_token")
        var me = call(o, "/v1/auth/me", token = at).json; println(me)
        check(me.getJSONObject("profile").getString("role") == "PENDING", "pending")
        check(call(o, "/v1/auth/login", "POST", JSONObject().put("email", "a@x.id").put("password", "wrong")).code == 401, "wrong pw")
        call(o, "/v1/merchant-applications", "POST", JSONObject().put("business_name", "Warung Ani").put("business_description", "d").put("phone", "0812"), token = at)
        me = call(o, "/v1/auth/me", token = at).json
        check(me.getJSONArray("applications").getJSONObject(0).getString("status") == "SUBMITTED", "submitted")
        val mid = s.approve("a@x.id")
        me = call(o, "/v1/auth/me", token = at).json; println(me)
        check(me.getJSONObject("profile").getString("role") == "MERCHANT" && me.getJSONArray("merchants").getJSONObject(0).getJSONObject("merchants").getString("name") == "Warung Ani", "approved")
        check(call(o, "/v1/dashboard", token = at).code == 403, "no merchant header 403")
        println(call(o, "/v1/dashboard", token = at, merchant = mid).body)
        check(call(o, "/v1/merchant/profile", token = at, merchant = mid).json.getJSONArray("allowed_sources").length() == 4, "profile")
        check(call(o, "/v1/payments", "POST", JSONObject().put("amount_idr", 5000).put("currency", "IDR"), token = at, merchant = mid, key = "k1").code == 409, "qr required")
        val qr = call(o, "/v1/qr-sources", "POST", JSONObject().put("mime", "image/png").put("bytes_base64", java.util.Base64.getEncoder().encodeToString(png)).put("ownership_confirmed", true), token = at, merchant = mid).json
        println(qr)
        val img = call(o, qr.getString("image"), token = at, merchant = mid)
        check(img.code == 200 && img.headers["Content-Type"] == "image/png" && img.body.length == 10, "image")
        check(call(o, "/v1/qr-sources", "POST", JSONObject().put("mime", "image/jpeg").put("bytes_base64", java.util.Base64.getEncoder().encodeToString(png)).put("ownership_confirmed", true), token = at, merchant = mid).code == 400, "bad jpeg")
        // realtime
        val cfg = call(o, "/v1/realtime/config", token = at, merchant = mid).json; println(cfg)
        val frames = LinkedBlockingQueue<String>()
        val ws = client.newWebSocket(Request.Builder().url(o.replace("https", "wss") + "/realtime/v1/websocket?apikey=" + cfg.getString("anon_key") + "&vsn=1.0.0").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames.add(text) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { frames.add("FAIL $t") }
        })
        val topic = "realtime:merchant:$mid"
        ws.send(JSONObject().put("topic", topic).put("event", "phx_join").put("ref", "1").put("join_ref", "1").put("payload", JSONObject().put("access_token", at)).toString())
        val join = frames.poll(5, TimeUnit.SECONDS); println(join)
        check(JSONObject(join).getJSONObject("payload").getString("status") == "ok", "join ok")
        ws.send(JSONObject().put("topic", "phoenix").put("event", "heartbeat").put("ref", "2").put("payload", JSONObject()).toString())
        check(JSONObject(frames.poll(5, TimeUnit.SECONDS)).getString("ref") == "2", "heartbeat")
        val p1 = call(o, "/v1/payments", "POST", JSONObject().put("amount_idr", 15000).put("currency", "IDR").put("qr_mode", "STATIC_QRIS").put("external_reference", "INV1"), token = at, merchant = mid, key = "k1")
        println(p1.body)
        val p1b = call(o, "/v1/payments", "POST", JSONObject().put("amount_idr", 15000).put("currency", "IDR").put("external_reference", "INV1"), token = at, merchant = mid, key = "k1")
        check(p1.json.getString("id") == p1b.json.getString("id"), "idempotent")
        check(call(o, "/v1/payments", "POST", JSONObject().put("amount_idr", 0), token = at, merchant = mid, key = "k0").code == 400, "amount 0")
        check(call(o, "/v1/payments", "POST", JSONObject().put("amount_idr", 10_000_001), token = at, merchant = mid, key = "k0").code == 400, "amount max")
        val ch = frames.poll(5, TimeUnit.SECONDS); println(ch)
        check(JSONObject(ch).getString("event") == "postgres_changes", "postgres_changes on create")
        val ids = (2..30).map { call(o, "/v1/payments", "POST", JSONObject().put("amount_idr", 1000 + it), token = at, merchant = mid, key = "k$it").json.getString("id") }
        var page = call(o, "/v1/payments?limit=25", token = at, merchant = mid).json
        check(page.getJSONArray("data").length() == 25 && page.getJSONArray("data").getJSONObject(0).getString("id") == ids.last(), "page1")
        page = call(o, "/v1/payments?limit=25&cursor=" + page.getString("next_cursor"), token = at, merchant = mid).json
        check(page.getJSONArray("data").length() == 5 && page.isNull("next_cursor"), "page2 ${page.getJSONArray("data").length()}")
        check(call(o, "/v1/payments/${ids[0]}/cancel", "POST", JSONObject(), token = at, merchant = mid).json.getString("status") == "CANCELLED", "cancel")
        check(call(o, "/v1/payments/${ids[0]}/cancel", "POST", JSONObject(), token = at, merchant = mid).code == 409, "cancel twice 409")
        // devices
        val en = call(o, "/v1/auth/device/enroll", "POST", JSONObject().put("name", "HP").put("allowed_packages", JSONArray().put("id.dana")).put("consent", true).put("empirically_verified", true), token = at, merchant = mid).json
        val rd = call(o, "/v1/auth/device/redeem", "POST", JSONObject().put("challenge_id", en.getString("challenge_id")).put("challenge", en.getString("challenge")), token = at, merchant = mid).json
        println(rd)
        val dev = rd.getString("device_id"); val dt = rd.getString("device_token")
        fun ev(h: String, amt: Long, pkg: String = "id.dana", d: String = dev, t: String = dt) = call(o, "/v1/devices/events", "POST", JSONObject().put("signal_id", java.util.UUID.randomUUID().toString()).put("device_id", d).put("source_package", pkg).put("amount_idr", amt).put("posted_at", "2024-01-01T00:00:00Z").put("dedup_hash", h).put("source_type", "ANDROID_NOTIFICATION"), token = t, merchant = mid)
        frames.clear()
        val e1 = ev("h1", 15000); println(e1.body)
        check(e1.json.getString("matched_payment_id") == p1.json.getString("id"), "matched")
        check(ev("h1", 15000).code == 409, "duplicate")
        check(ev("h2", 15000, pkg = "com.bca").code == 400, "pkg not allowed")
        check(ev("h3", 15000, d = "other").code == 403, "device mismatch")
        check(ev("h4", 777).json.isNull("matched_payment_id"), "no match")
        check(JSONObject(frames.poll(5, TimeUnit.SECONDS)).getString("event") == "postgres_changes", "postgres_changes on paid")
        val paid = call(o, "/v1/payments/${p1.json.getString("id")}", token = at, merchant = mid).json; println(paid)
        check(paid.getString("status") == "PAID" && paid.getString("verification_source") == "ANDROID_NOTIFICATION", "paid")
        val rot = call(o, "/v1/merchant/devices/$dev/rotate", "POST", JSONObject(), token = at, merchant = mid).json
        check(ev("h5", 1).code == 401, "old device token dead")
        check(ev("h5", 1, t = rot.getString("device_token")).code == 200, "new device token ok")
        call(o, "/v1/merchant/devices/$dev/revoke", "POST", JSONObject(), token = at, merchant = mid)
        check(ev("h6", 1, t = rot.getString("device_token")).code == 401, "revoked device")
        // keys
        val k = call(o, "/v1/merchant/api-keys", "POST", JSONObject().put("name", "enr").put("layer", "ENROLLMENT").put("scopes", JSONArray().put("devices:enroll")).put("expires_in_days", 30), token = at, merchant = mid).json
        println(k)
        check(call(o, "/v1/merchant/api-keys", "POST", JSONObject().put("name", "x").put("layer", "FOO"), token = at, merchant = mid).code == 400, "bad layer")
        val en2 = call(o, "/v1/auth/device/enroll", "POST", JSONObject().put("name", "HP2").put("allowed_packages", JSONArray().put("ovo.id")).put("consent", true), token = k.getString("api_key"), merchant = mid)
        check(en2.code == 200, "enroll by key ${en2.body}")
        val sec2 = call(o, "/v1/merchant/api-keys/${k.getString("id")}/rotate", "POST", JSONObject(), token = at, merchant = mid).json.getString("api_key")
        check(call(o, "/v1/auth/device/redeem", "POST", JSONObject().put("challenge_id", en2.json.getString("challenge_id")).put("challenge", en2.json.getString("challenge")), token = k.getString("api_key"), merchant = mid).code == 401, "old key dead")
        check(call(o, "/v1/auth/device/redeem", "POST", JSONObject().put("challenge_id", en2.json.getString("challenge_id")).put("challenge", en2.json.getString("challenge")), token = sec2, merchant = mid).json.getString("merchant_id") == mid, "redeem by new key")
        call(o, "/v1/merchant/api-keys/${k.getString("id")}", "DELETE", JSONObject(), token = at, merchant = mid)
        println(call(o, "/v1/merchant/api-keys", token = at, merchant = mid).body)
        // settle
        frames.clear(); s.settle(ids[5])
        check(JSONObject(frames.poll(5, TimeUnit.SECONDS)).getString("event") == "postgres_changes", "postgres_changes on settle")
        val dash = call(o, "/v1/dashboard", token = at, merchant = mid).json
        check(dash.getLong("verified_total_idr") == 15000L + 1007, "total ${dash.getLong("verified_total_idr")}")
        check(call(o, "/v1/privacy/signals", "DELETE", JSONObject(), token = at, merchant = mid).json.getInt("deleted") == 3, "delete signals")
        println(call(o, "/v1/privacy/export", token = at).body.take(300))
        // sessions / tokens
        val login2 = call(o, "/v1/auth/login", "POST", JSONObject().put("email", "a@x.id").put("password", "rahasia-panjang").put("device_name", "Tab")).json
        println(call(o, "/v1/auth/sessions", token = at).body)
        s.expireAccessTokens()
        check(call(o, "/v1/auth/me", token = at).code == 401, "expired 401")
        val rf = call(o, "/v1/auth/refresh", "POST", JSONObject().put("refresh_token", tok.getString("refresh_token"))).json
        check(call(o, "/v1/auth/refresh", "POST", JSONObject().put("refresh_token", tok.getString("refresh_token"))).code == 401, "old refresh dead")
        at = rf.getString("access_token")
        check(call(o, "/v1/auth/me", token = at).code == 200, "refreshed ok")
        check(call(o, "/v1/auth/password", "POST", JSONObject().put("password", "short"), token = at).code == 400, "short pw")
        check(call(o, "/v1/auth/password", "POST", JSONObject().put("password", "panjang-sekali-123"), token = at).code == 200, "pw change")
        check(call(o, "/v1/auth/refresh", "POST", JSONObject().put("refresh_token", login2.getString("refresh_token"))).code == 401, "other session revoked")
        call(o, "/v1/auth/reset-password", "POST", JSONObject().put("email", "a@x.id"))
        check(s.mailbox("a@x.id").last().endsWith("type=recovery"), "recovery mail")
        check(call(o, "/v1/auth/reset-password", "POST", JSONObject().put("email", "nobody@x.id")).code == 200, "reset unknown 200")
        call(o, "/v1/auth/logout", "POST", JSONObject(), token = at)
        check(call(o, "/v1/auth/me", token = at).code == 401, "logged out")
        // updates
        val apk = java.io.File(System.getProperty("java.io.tmpdir"), "fake.apk").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        s.startUpdates(apk, "ab".repeat(32))
        val v = call("https://api.service.example", "/v1/app/version?channel=stable&history_limit=0"); println(v.body)
        val dl = call("https://api.service.example", v.json.getJSONObject("release").getString("download_path"))
        check(dl.code == 307, "307 ${dl.headers["Location"]}")
        val f = client.newCall(Request.Builder().url("https://api.service.example" + dl.headers["Location"]).build()).execute()
        val bytes = f.body!!.bytes()
        check(f.code == 200 && f.header("Content-Type") == "application/vnd.android.package-archive" && bytes.contentEquals(apk.readBytes()) && f.header("Content-Length") == "5000", "file ${f.protocol}")
        ws.close(1000, "bye")
        Thread.sleep(300)
    }
        println("closed; failures=$failures")
        assertEquals(0, failures)
    }
}
