/*
 * Watches posted notifications and, for each one that the stored session allows, pulls a single
 * rupiah amount from the title and text. It saves that amount as a queued signal in the local
 * database and schedules the sync worker. All work runs on an IO coroutine scope, and a mutex
 * makes the prune, size check and insert run as one unit per notification. Connecting also
 * schedules a sync, so signals already in the queue go out after a restart. Destroying the service
 * cancels the scope.
 */
package id.biz.manjifood.gateway.listener

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import dagger.hilt.android.AndroidEntryPoint
import id.biz.manjifood.gateway.core.db.QueuedSignal
import id.biz.manjifood.gateway.core.db.SignalDao
import id.biz.manjifood.gateway.core.security.SecureSession
import id.biz.manjifood.gateway.workers.SignalSyncWorker
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@AndroidEntryPoint(NotificationListenerService::class)
class MerchantNotificationListener : Hilt_MerchantNotificationListener() {
    @Inject lateinit var sessions: SecureSession
    @Inject lateinit var signals: SignalDao
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later notifications.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val processing = Mutex()
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val item = sbn ?: return
        // The lock stops two concurrent notifications from both passing the 500-entry check before
        // either inserts.
        scope.launch { processing.withLock { try {
            val session = sessions.read()
            // Without consent, a device id or an allowed package, the notification is ignored
            // entirely.
            if (!session.consent || session.deviceId.isEmpty() ||
                item.packageName !in session.allowedPackages) return@withLock
            val extras = item.notification.extras
            // Missing parts are dropped, so a title "Payment" with text "Rp 10.000" becomes
            // "Payment Rp 10.000".
            val text = listOf(extras.getCharSequence(Notification.EXTRA_TITLE),
                extras.getCharSequence(Notification.EXTRA_TEXT))
                .filterNotNull().joinToString(" ")
            val amount = NotificationParser.parse(item.packageName, session.allowedPackages,
                text, item.postTime, System.currentTimeMillis(), session.parserFormat) ?: return@withLock
            // The cutoff is 24 hours (86,400,000 ms) before now, the same age window the parser
            // enforces.
            signals.prune(System.currentTimeMillis() - 24 * 60 * 60_000L)
            // Once 500 signals are queued, new ones are dropped rather than inserted.
            if (signals.queueSize() >= 500) return@withLock
            signals.insert(QueuedSignal(UUID.randomUUID().toString(),
                session.merchantId, session.deviceId, item.packageName, amount,
                Instant.ofEpochMilli(item.postTime).toString(),
                NotificationParser.digest(item.packageName, item.key, item.postTime, amount)))
            SignalSyncWorker.enqueue(applicationContext)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that scope.cancel stops the coroutine instead of being
            // swallowed below.
            throw e
        } catch (e: Exception) {
            // A notification that fails to process is dropped silently
        } } }
    }

    override fun onListenerConnected() { super.onListenerConnected(); SignalSyncWorker.enqueue(applicationContext) }
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
