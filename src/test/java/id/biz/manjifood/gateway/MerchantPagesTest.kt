/*
 * Drives the signed-in merchant pages on the sandbox stub: home and its offline fallback, payment
 * creation and cancellation, paged history, idempotent retries, profile upload and merchant
 * switching, API keys, sessions and password, and sync with export. Helpers match label/value rows
 * by vertical position and answer activity-result pickers through Robolectric's shadow activity
 * and content resolver. They also call the stub's HTTP API with OkHttp to create state that the UI
 * does not. MerchantAnnouncementTest runs in production and checks that the paid dialog appears
 * once, only for a payment that turns PAID.
 */
package id.biz.manjifood.gateway

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import id.biz.manjifood.gateway.stub.GatewayStub
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

private const val EMAIL = "kasir@toko.test"

/** The signed-in merchant's pages, from the bottom bar. */
class MerchantPagesTest : ScreenTest() {
    /**
     * A getter, so each use reads the activity's resolver at that moment rather than when the test
     * instance is built.
     */
    private val resolver get() = shadowOf(compose.activity.contentResolver)

    /**
     * Gives the signed-in merchant a QR source, which the payment tests start from.
     */
    private fun home() = merchantHome().also { stub.qrSource(it, png()) }

    /**
     * Passes when a node with the value text has the same top coordinate as a node with the label
     * text. This ties a value to its row rather than to anywhere on screen. Both texts must match
     * exactly.
     */
    private fun row(label: String, value: String) = compose.waitUntil(15_000) {
        val l = compose.onAllNodesWithText(label).fetchSemanticsNodes()
        compose.onAllNodesWithText(value).fetchSemanticsNodes().any { v -> l.any { it.boundsInRoot.top == v.boundsInRoot.top } }
    }

    private fun qr(description: String) = compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    private fun create(amount: String, reference: String) {
        tap("Buat pembayaran"); type("Nominal", amount); type("Referensi (opsional)", reference); tap("Buat QRIS")
    }

    /**
     * Completes the activity that the last tap started for a result, returning RESULT_OK with the
     * given URI. It must follow that tap, otherwise there is no pending started intent.
     */
    private fun answer(uri: Uri) = shadowOf(compose.activity).run {
        receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Posts JSON to the stub, with an optional bearer token and X-Merchant-Id header, and parses
     * the reply. A missing body throws at !!, and a non-JSON body throws in JSONObject.
     */
    private fun call(path: String, body: JSONObject, token: String? = null, merchant: String? = null) = OkHttpClient().newCall(
        Request.Builder().url(stub.origin + path).post(body.toString().toRequestBody())
            .apply { token?.let { header("Authorization", "Bearer $it") }; merchant?.let { header("X-Merchant-Id", it) } }.build(),
    ).execute().use { JSONObject(it.body!!.string()) }

    /**
     * Opens a second session, named Laptop, for the same account, separate from the session the
     * app holds.
     */
    private fun login(password: String = PASSWORD) = call("/v1/auth/login", JSONObject().put("email", EMAIL).put("password", password).put("device_name", "Laptop"))

    @Test
    fun homeShowsTheMerchantAndFallsBackToTheCachedSnapshotOffline() {
        val id = home()
        val p = stub.payment(id, 20_000, "INV-9")
        tap("Muat ulang"); see("INV-9")
        stub.settle(p); tap("Muat ulang")
        // The payment is counted in the verified total only after settle and a reload. Sandbox
        // home reports periodic sync and an empty local signal queue.
        row("Total terverifikasi", "Rp 20.000"); row("Peran", "OWNER"); row("Lingkungan", "sandbox")
        row("Sinyal antre", "0"); row("Realtime", "Sandbox · sinkronisasi berkala"); see("Sinkron terakhir")
        tap("INV-9"); row("Sumber verifikasi", "BANK_CALLBACK"); see("BANK-")
        // Sandbox settles without the paid announcement that production shows.
        assertFalse(shown("Pembayaran diterima"))
        // With the stub closed the reload fails, so home falls back to the cached snapshot and
        // still lists INV-9.
        stub.close(); tap("Muat ulang")
        see("Offline · data tersimpan"); see("INV-9")
    }

    @Test
    fun createdPaymentOpensWithItsQrAndIsCancelledFromHistory() {
        val id = home()
        create("15000", "INV-1")
        qr("QRIS INV-1"); row("Jumlah", "Rp 15.000"); row("Status", "PENDING"); see("PENDING · MERCHANT_API")
        tap("Tutup"); gone("Berlaku sampai"); tap("Kembali"); see("INV-1")
        tap("Riwayat"); tap("INV-1"); tap("Batalkan")
        row("Status", "CANCELLED"); see("CANCELLED · MERCHANT")
        // Cancelling from history must change the payment on the server, not only on screen.
        assertEquals("CANCELLED", stub.payments(id).single().getString("status"))
        tap("Tutup"); gone("Berlaku sampai")
    }

    @Test
    fun historyLoadsMoreWhileThereIsANextPage() {
        val id = home()
        // Creates H-01 to H-26 with amounts 1,000 to 1,025. The first history page reaches from
        // H-26 down to H-02, 25 entries, so H-01 only appears after loading more, and the button
        // then disappears.
        repeat(26) { stub.payment(id, 1_000L + it, "H-%02d".format(it + 1)) }
        tap("Riwayat"); see("H-26"); see("H-02")
        assertFalse(shown("H-01"))
        tap("Muat lebih banyak"); see("H-01"); gone("Muat lebih banyak")
        assertTrue(shown("H-26"))
    }

    @Test
    fun retriedCreateReusesItsIdempotencyKey() {
        val id = home()
        // Reads the stub's private MockWebServer by reflection and wraps its dispatcher for this
        // test only.
        val web = GatewayStub::class.java.getDeclaredField("server").apply { isAccessible = true }.get(stub) as MockWebServer
        val real = web.dispatcher
        var lose = true
        web.dispatcher = object : Dispatcher() {
            // The stub still handles the first POST to /v1/payments, so the payment is stored, but
            // its reply is swapped once for a 504. Every later request gets the real reply.
            override fun dispatch(request: RecordedRequest) = real.dispatch(request).let {
                if (lose && request.method == "POST" && request.path == "/v1/payments") MockResponse().setResponseCode(504).also { lose = false } else it
            }
        }
        // A zero amount is refused with a validation message. The count of 1 after the 504 shows
        // that only the lost request created a payment.
        create("0", "INV-1"); see("Nominal harus integer")
        type("Nominal", "15000"); tap("Buat QRIS"); see("Permintaan gagal (504)")
        assertEquals(1, stub.payments(id).size)
        // The retry returns the QR while the count stays at 1, because it reused the idempotency
        // key of the lost request.
        tap("Buat QRIS"); qr("QRIS INV-1")
        assertEquals(1, stub.payments(id).size)
        // A new create after closing the QR is a fresh request, so the count reaches 2.
        tap("Tutup"); tap("Buat QRIS")
        compose.waitUntil(15_000) { stub.payments(id).size == 2 }
    }

    @Test
    fun profileUploadsThePickedQrPreviewsItAndSwitchesMerchant() {
        merchantHome(EMAIL, "Toko Uji", "Toko Dua"); tap("Toko Uji"); see("Total terverifikasi")
        tap("Pengaturan"); tap("Profil")
        see(EMAIL); see("MJ-"); see("com.bca, com.gojek.app, id.dana, ovo.id")
        val uri = Uri.parse("content://test/qr.png")
        // Registers the PNG bytes under the URI that answer() returns to the upload picker.
        resolver.registerInputStream(uri, ByteArrayInputStream(png()))
        tap("Unggah QR"); answer(uri); see("QR asli disimpan")
        tap("Pratinjau QR"); qr("QR merchant")
        tap("Toko Dua"); row("Nama merchant", "Toko Dua")
    }

    @Test
    fun apiKeysAreListedRotatedRevokedAndCreatedWithASecretShownOnce() {
        val id = merchantHome()
        // Creates the first key through the API with a separate login token, so the screen starts
        // with one listed key.
        call("/v1/merchant/api-keys", JSONObject().put("name", "Kunci Web").put("layer", "SANDBOX"), login().getString("access_token"), id)
        tap("Pengaturan"); tap("Integrasi API"); see("Kunci Web")
        // The rotated secret is shown until it is acknowledged and never again after that.
        tap("Putar"); see("mk_sandbox_"); tap("Sudah disalin"); gone("mk_sandbox_")
        tap("Cabut"); see("Dicabut")
        type("Nama kunci", "Kasir POS"); tap("PRODUCTION"); tap("Buat kunci")
        see("mk_production_"); row("Layer", "PRODUCTION"); tap("Sudah disalin"); gone("mk_production_")
    }

    @Test
    fun anotherSessionIsRevokedAndThePasswordChanged() {
        // login() adds the Laptop session, which the Security page lists beside this device.
        merchantHome(); login()
        tap("Pengaturan"); tap("Keamanan")
        see("MANJI Android · perangkat ini"); see("Laptop")
        tap("Cabut"); see("Dicabut")
        type("Password baru", "sandi-baru-panjang"); tap("Ganti password"); see("Password diperbarui")
        // Checks the new password against the API, independently of the app.
        assertTrue(login("sandi-baru-panjang").has("access_token"))
    }

    @Test
    fun syncDeletesServerSignalsAndExportsToThePickedFile() {
        val id = home()
        val t = login().getString("access_token")
        // Enrolls and redeems a device, then posts one event with its device token, so the server
        // holds exactly one signal for home to count.
        val c = call("/v1/auth/device/enroll", JSONObject().put("name", "HP").put("allowed_packages", JSONArray().put("id.dana")).put("consent", true), t, id)
        val d = call("/v1/auth/device/redeem", JSONObject().put("challenge_id", c.getString("challenge_id")).put("challenge", c.getString("challenge")), t, id)
        call("/v1/devices/events", JSONObject().put("device_id", d.getString("device_id")).put("source_package", "id.dana").put("dedup_hash", "h1"), d.getString("device_token"))
        tap("Muat ulang"); row("Sinyal server", "1")
        tap("Pengaturan"); tap("Sinkronisasi"); row("Realtime", "Sandbox · sinkronisasi berkala"); row("Sinyal antre", "0")
        // The deletion is checked on the stub, not only on screen.
        tap("Hapus sinyal server"); compose.waitUntil(15_000) { stub.signals(id).isEmpty() }
        val out = ByteArrayOutputStream()
        val uri = Uri.parse("content://test/export.json")
        resolver.registerOutputStream(uri, out)
        tap("Ekspor data"); answer(uri); see("Data diekspor.")
        // The exported JSON, written to the registered output stream, must contain the account
        // email.
        assertTrue(out.toString().contains(EMAIL))
        tap("Beranda"); row("Sinyal server", "0")
    }
}

/** In production only a payment that turns PAID is announced, once. */
class MerchantAnnouncementTest : ScreenTest("production") {
    @Test
    fun onlyAPaymentThatTurnsPaidIsAnnouncedOnce() {
        val id = stub.merchant(EMAIL, PASSWORD, "Toko Uji")
        stub.qrSource(id, png())
        // LAMA is already PAID before sign-in, so the first load must not announce it. BARU turns
        // PAID later and is announced.
        stub.settle(stub.payment(id, 5_000, "LAMA"))
        val p = stub.payment(id, 7_000, "BARU")
        signIn(EMAIL); see("BARU")
        assertFalse(shown("Pembayaran diterima"))
        stub.settle(p); tap("Muat ulang"); see("Pembayaran diterima")
        // The amount appears on two nodes while the dialog is open.
        assertEquals(2, compose.onAllNodesWithText("Rp 7.000").fetchSemanticsNodes().size)
        tap("OK"); gone("Pembayaran diterima")
        // A new pending payment after dismissal must not bring the dialog back.
        stub.payment(id, 1_000, "LAGI"); tap("Muat ulang"); see("LAGI")
        assertFalse(shown("Pembayaran diterima"))
    }
}
