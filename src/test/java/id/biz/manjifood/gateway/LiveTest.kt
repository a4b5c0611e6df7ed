/*
 * Tests the production app's live behaviour and its update checks. LiveTest seeds Robolectric's
 * package manager so that the downloaded APK, the installed app and a system installer all carry
 * one matching signer and resolve, then drives the update screens. LiveSandboxTest covers periodic
 * sync and access-token refresh on the default sandbox stub. UpdatePolicyTest calls UpdatePolicy
 * directly with accepted and refused inputs. The screen tests inherit ScreenTest's stub and
 * Compose rule, so each seeds the stub first, then signs in and waits for text.
 */
package id.biz.manjifood.gateway

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import id.biz.manjifood.gateway.updates.UpdatePolicy
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

private const val APK = "application/vnd.android.package-archive"
/**
 * Hex-encodes the SHA-256 digest with two lowercase digits per byte, so a 32-byte digest gives 64
 * characters. It names the cached update files and gives the signer digest that the stub
 * announces.
 */
private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

/** In production: realtime payment updates, app update download, verification and installer. */
class LiveTest : ScreenTest("production") {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The path comes from a system property that the test run must set. If the property is
     * missing, !! throws while the class is built and every LiveTest fails.
     */
    private val apk = File(System.getProperty("stub.updateApk")!!)
    private val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")

    /**
     * Must run before merchantHome. The installed package and the archive info get the same single
     * SigningInfo, install requests are allowed and an installer activity is registered. Only then
     * is the stub told to serve the APK with the signer's digest.
     */
    private fun host() {
        val pm = shadowOf(app.packageManager)
        val signer = Signature("30820102")
        val signing = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(signer)) }
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        val archive = app.packageManager.getPackageArchiveInfo(apk.path, 0)!!.apply { signingInfo = signing }
        // Registers the signed archive info under both the .part and the .apk file name, keyed by
        // the SHA-256 of the APK bytes. A stored file resolves to signed package info only under
        // that hash.
        listOf("part", "apk").forEach { pm.setPackageArchiveInfo(File(app.filesDir, "updates/${sha(apk.readBytes())}.$it").path, archive) }
        pm.setCanRequestPackageInstalls(true)
        pm.addActivityIfNotPresent(installer)
        // The system flag and the intent filter below make the installer a system activity that
        // answers ACTION_VIEW for the APK type. The test then expects exactly this component and
        // type on the started intent.
        pm.getInternalMutablePackageInfo(installer.packageName).applicationInfo!!.flags += ApplicationInfo.FLAG_SYSTEM
        pm.addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW, APK).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        stub.startUpdates(apk, sha(signer.toByteArray()))
    }

    @Test
    fun paymentPaidOnTheServerIsShownAndAnnouncedWithoutAction() {
        val id = merchantHome()
        see("Supabase Realtime terhubung")
        stub.qrSource(id, png())
        val payment = stub.payment(id, 25_000)
        see("Rp 25.000")
        stub.settle(payment)
        see("Pembayaran diterima")
        see("PAID")
    }

    @Test
    fun verifiedReleaseOpensTheSystemInstaller() {
        host()
        merchantHome()
        see("Pembaruan NUSA Gateway tersedia")
        tap("Unduh dan verifikasi")
        tap("Buka installer Android")
        // Download and verification finish asynchronously, so the test polls for up to 15 seconds.
        // Peeking does not consume the intent, so nextStartedActivity below still returns it.
        compose.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(installer, intent.component)
        assertEquals(APK, intent.type)
    }

    @Test
    fun downloadWithAnotherHashIsRefused() {
        host()
        // Set before sign-in so the download the app fetches hashes differently from the announced
        // release. The app must then refuse to offer installation.
        stub.corruptDownload = true
        merchantHome()
        tap("Pengaturan")
        tap("Info aplikasi")
        see("MANJI Gateway 0.4.0")
        tap("Unduh dan verifikasi")
        see("APK belum siap dipasang")
    }
}

/** In sandbox: periodic sync instead of realtime, access token refresh, failed refresh to login. */
class LiveSandboxTest : ScreenTest() {
    @Test
    fun sandboxSyncsPeriodically() {
        merchantHome()
        see("Sandbox · sinkronisasi berkala")
        tap("Pengaturan")
        tap("Sinkronisasi")
        see("Sandbox · sinkronisasi berkala")
    }

    @Test
    fun signedInRequestsOutliveTheAccessToken() {
        // Sign-in runs with a 10-second access-token TTL. The 3600-second TTL set afterwards
        // applies to tokens the stub issues later, so the reloads below depend on the session
        // surviving past the first token.
        stub.accessTtlSeconds = 10
        val id = merchantHome()
        stub.qrSource(id, png())
        stub.accessTtlSeconds = 3600
        stub.payment(id, 11_000)
        tap("Muat ulang")
        see("Rp 11.000")
        // Expiring every access token means the next reload only shows the 22,000 payment if the
        // app refreshes its token first.
        stub.expireAccessTokens()
        stub.payment(id, 22_000)
        tap("Muat ulang")
        see("Rp 22.000")
    }

    @Test
    fun revokedSessionFailsToRefreshAndReturnsToLogin() {
        merchantHome()
        tap("Pengaturan")
        tap("Keamanan")
        // Revoking the app's own session makes the next reload fail its refresh, which sends the
        // app back to the login screen.
        tap("Cabut")
        see("Sesi berakhir. Masuk kembali.")
        tap("Beranda")
        tap("Muat ulang")
        see("Masuk ke akun merchant")
    }
}

/** UpdatePolicy: only the official origin's update paths, newer versions and the installed app's sole signer. */
class UpdatePolicyTest {
    @Test
    fun acceptsOnlyOfficialUrlsNewerVersionsAndTheSameSigner() {
        val o = "https://api.service.example"
        // officialUrl joins an allowed path onto the origin. It throws IllegalArgumentException
        // for another host, plain http, a scheme-relative URL, a path that climbs with .. and a
        // fragment.
        assertEquals("$o/v1/app/releases/ab-1/file", UpdatePolicy.officialUrl(o, "/v1/app/releases/ab-1/file"))
        listOf("https://evil.example/v1/app/version", "http://api.service.example/v1/app/version", "//evil.example/v1/app/version",
            "/v1/app/releases/ab/../../../admin", "/v1/app/version#x").forEach {
            assertThrows(IllegalArgumentException::class.java) { UpdatePolicy.officialUrl(o, it) }
        }
        // isNewer accepts 3 then 4. It refuses equal codes, a first argument of 0 and a second
        // argument of 2,100,000,001.
        assertTrue(UpdatePolicy.isNewer(3, 4))
        assertFalse(UpdatePolicy.isNewer(3, 3) || UpdatePolicy.isNewer(0, 4) || UpdatePolicy.isNewer(3, 2_100_000_001))
        val p = "id.biz.manjifood.gateway"; val s = "a".repeat(64); val t = "b".repeat(64)
        // The one accepted case has equal package names, a false flag, equal single-digest sets
        // and a matching digest. Each refusal changes one input: the signer digest, the flag, the
        // package, or two signers instead of one.
        assertTrue(UpdatePolicy.validIdentity(p, p, false, setOf(s), setOf(s), s))
        assertFalse(UpdatePolicy.validIdentity(p, p, false, setOf(s), setOf(t), t) || UpdatePolicy.validIdentity(p, p, true, setOf(s), setOf(s), s) ||
            UpdatePolicy.validIdentity("x.y", p, false, setOf(s), setOf(s), s) || UpdatePolicy.validIdentity(p, p, false, setOf(s, t), setOf(s, t), s))
    }
}
