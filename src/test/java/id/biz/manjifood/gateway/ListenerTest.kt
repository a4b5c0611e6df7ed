package id.biz.manjifood.gateway

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import id.biz.manjifood.gateway.core.db.QueuedSignal
import id.biz.manjifood.gateway.listener.MerchantNotificationListener
import id.biz.manjifood.gateway.listener.NotificationParser
import id.biz.manjifood.gateway.workers.SignalSyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Enrolling this phone, its listener screen, bank notifications queued, sent and matched. */
class ListenerTest : ScreenTest() {
    private val app get() = ApplicationProvider.getApplicationContext<MerchantApplication>()
    private val service by lazy { Robolectric.buildService(MerchantNotificationListener::class.java).create().get() }
    private val wm get() = WorkManager.getInstance(app)
    private fun session() = service.sessions.read()
    private fun queue() = runBlocking { service.signals.queueSize() }
    private fun add(vararg s: QueuedSignal) = runBlocking { s.forEach { service.signals.insert(it) } }
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Before
    fun host() {
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
    }

    private fun enroll(): String {
        val merchant = merchantHome()
        tap("Listener"); tap("Daftarkan perangkat")
        type("Nama perangkat", "Kasir"); tap("id.dana"); tap("Daftarkan")
        see("Perangkat terhubung")
        return merchant
    }

    private fun post(text: String, pkg: String = "id.dana") {
        val n = Notification().apply { extras.putCharSequence(Notification.EXTRA_TITLE, "Info"); extras.putCharSequence(Notification.EXTRA_TEXT, text) }
        service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, text, 1000, 1, 0, n, Process.myUserHandle(), System.currentTimeMillis()))
        val scope = MerchantNotificationListener::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(service) as CoroutineScope
        runBlocking { scope.coroutineContext.job.children.forEach { it.join() } }
    }

    private fun nothingQueued() { assertEquals(0, queue()); assertTrue(wm.getWorkInfosForUniqueWork("signal-sync").get().isEmpty()) }

    private fun sync(): WorkInfo.State {
        val id = OneTimeWorkRequest.from(SignalSyncWorker::class.java).also { wm.enqueue(it) }.id
        until { wm.getWorkInfoById(id).get()?.state?.isFinished == true }
        return wm.getWorkInfoById(id).get()!!.state
    }

    @Test
    fun enrolledPhoneTurnsABankNotificationIntoAPaidPayment() {
        val merchant = enroll()
        stub.qrSource(merchant, png()); stub.payment(merchant, 15_000, "INV-1")
        post("Dana masuk Rp 15.000", "com.gojek.app"); post("Kode OTP 4821 untuk Rp 15.000")
        nothingQueued()
        post("Dana masuk Rp 15.000")
        until { stub.payments(merchant).single().getString("status") == "PAID" }
        tap("Beranda"); tap("Muat ulang"); see("PAID"); see("Rp 15.000")
    }

    @Test
    fun listenerScreenPausesSwitchesFormatRotatesAndRevokes() {
        val listener = ComponentName(app, MerchantNotificationListener::class.java)
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, app.packageManager.getServiceInfo(listener, 0).permission)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener.flattenToString())
        enroll()
        tap("Listener"); see("Diizinkan"); see("Terdaftar"); see(session().deviceId); see("id.dana")
        tap("Buka akses notifikasi")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
        tap("Jeda"); see("Dijeda")
        post("Dana masuk Rp 15.000"); nothingQueued()
        tap("Lanjutkan"); see("Aktif")
        tap("IDR_INTEGER"); until { session().parserFormat == "IDR_INTEGER" }
        val token = session().deviceToken
        tap("Putar token"); see("Token perangkat diperbarui")
        assertNotEquals(token, session().deviceToken)
        tap("Cabut perangkat"); see("Belum terdaftar")
        assertEquals("", session().deviceId)
    }

    @Test
    fun queueIsCappedAndTheWorkerDropsRefusedSignalsOrRevokesRejectedCredentials() {
        val merchant = enroll()
        val s = session()
        val now = System.currentTimeMillis()
        add(*Array(501) { QueuedSignal("f$it", "x", "x", "id.dana", 1, "0", "f$it", if (it == 0) 0 else now) })
        post("Dana masuk Rp 15.000")
        assertEquals(500, queue())
        fun sig(id: String, at: String, hash: String = id, pkg: String = "id.dana", device: String = s.deviceId) = QueuedSignal(id, merchant, device, pkg, 1000, at, hash)
        add(sig("a", "1"), sig("dup", "2", "a"), sig("ovo", "3", pkg = "ovo.id"), sig("big", "4", "h".repeat(17_000)), sig("c", "5"))
        assertEquals(WorkInfo.State.SUCCEEDED, sync())
        assertEquals(listOf("a", "c"), stub.signals(merchant).map { it.getString("id") })
        assertEquals(0, queue())
        for ((device, token) in listOf("other" to s.deviceToken, s.deviceId to "mdt_bogus")) {
            service.sessions.save(s.copy(deviceId = device, deviceToken = token))
            add(sig("$device-1", "6", device = device), sig("$device-2", "7", device = device))
            assertEquals(WorkInfo.State.FAILED, sync())
            assertEquals(0, queue())
            session().run { assertEquals("", deviceToken); assertFalse(consent) }
        }
    }

}

/** The notification parser's formats and refusals. */
class NotificationParserTest {
    @Test
    fun parsesOneAmountAndRefusesTheRest() {
        val now = 1_700_000_000_000L
        fun p(t: String, f: String = "RP_INDONESIAN", at: Long = now, src: String = "id.dana") = NotificationParser.parse(src, setOf("id.dana"), t, at, now, f)
        assertEquals(1_250_000L, p("Dana masuk Rp 1.250.000", at = now + 30_000))
        assertEquals(15_000L, p("Terima Rp15.000,00 dari Budi", at = now - 86_400_000))
        assertEquals(15_000L, p("Masuk IDR 15000", "IDR_INTEGER"))
        assertEquals(10_000_000L, p("Rp 10.000.000"))
        listOf(p("Rp 15.000", src = "com.lain"), p("Rp 10.000 dan Rp 5.000"), p("Kode OTP 1234 Rp 15.000"), p("PIN anda, Rp 15.000"),
            p("Rp 15.000", at = now + 30_001), p("Rp 15.000", at = now - 86_400_001), p("Rp 10.000.001"), p("Rp 0"), p("Rp 15.0000"),
            p("Rp 15.000", "IDR_INTEGER"), p("IDR 15000"), p("Rp 15.000", "LAIN"), p("Rp 15.000" + " ".repeat(2040)),
        ).forEach { assertNull(it) }
    }
}
