/*
 * Drives the payment terminal screen: every state the UI shows lives in one TerminalState flow.
 * Most user operations go through action, which sets the loading flag, maps failures to an error
 * text and re-reads the stored session afterwards. loadAccount chooses the auth page from the
 * account status and role, and for a ready merchant calls refreshSnapshot. refreshSnapshot
 * compares payment statuses with those of the last online snapshot to raise a paid announcement.
 * Changes in the local signal count both update the queue figure and, for merchants, start a
 * refresh, which a mutex keeps to one run at a time.
 */
package id.biz.manjifood.gateway.feature

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import id.biz.manjifood.gateway.core.db.SignalDao
import id.biz.manjifood.gateway.core.network.ApiException
import id.biz.manjifood.gateway.data.MerchantRepository
import id.biz.manjifood.gateway.data.Payment
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

@HiltViewModel
class TerminalViewModel @Inject constructor(
    app: Application,
    val repo: MerchantRepository,
    dao: SignalDao,
) : AndroidViewModel(app) {
    /**
     * Pairs the "amount|reference" key of the last create call with its idempotency key. It is
     * cleared only after a successful create.
     */
    private var createAttempt: Pair<String, String>? = null
    private val mutable = MutableStateFlow(TerminalState())
    val state: StateFlow<TerminalState> = mutable.asStateFlow()
    private val refreshLock = Mutex()
    /**
     * Payment id to status from the last online snapshot. Null means there is no baseline yet, so
     * the next snapshot cannot raise an announcement.
     */
    private var known: Map<String, String>? = null

    init {
        viewModelScope.launch {
            dao.count().collect { count ->
                mutable.update { it.copy(queue = count) }
            }
        }
        // Every new signal count starts a refresh while the session role is MERCHANT. refresh runs
        // outside action, so the loading flag stays unset, and overlapping calls return at once.
        viewModelScope.launch { dao.count().collect { if (mutable.value.session.accountRole == "MERCHANT") refresh() } }
        // Startup: a blank stored access token goes straight to LOGIN; otherwise the account is
        // loaded.
        action {
            val session = repo.sessions.read()
            mutable.update { it.copy(session = session) }
            if (session.accessToken.isBlank()) page(AuthPage.LOGIN) else loadAccount()
        }
    }

    private fun action(block: suspend () -> Unit) {
        // A call made while another action is loading is dropped, not queued.
        if (mutable.value.loading) return
        viewModelScope.launch {
            mutable.update { it.copy(loading = true, error = null, message = null) }
            try {
                block()
                // The block may have changed the stored session (login, select, logout), so the
                // state takes a fresh copy.
                val session = repo.sessions.read()
                mutable.update { it.copy(session = session) }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so that it is not reported as a connection error.
                throw failure
            } catch (failure: Exception) {
                mutable.update {
                    // Only ApiException and IllegalArgumentException messages reach the user; the
                    // latter come from the require checks in create and changePassword. Any other
                    // failure shows the generic text.
                    it.copy(error = if (failure is ApiException || failure is IllegalArgumentException) {
                        failure.message
                    } else {
                        "Koneksi belum tersedia. Coba lagi."
                    })
                }
                // A failure during startup falls back to LOGIN so the screen does not stay on
                // STARTUP.
                if (mutable.value.authPage == AuthPage.STARTUP) {
                    page(AuthPage.LOGIN)
                }
            } finally {
                // Runs on success and failure alike, so the next action is accepted.
                mutable.update { it.copy(loading = false) }
            }
        }
    }

    fun page(value: AuthPage) = mutable.update { it.copy(authPage = value, error = null) }

    private suspend fun loadAccount() {
        val me = repo.account()
        val session = repo.sessions.read()
        mutable.update { it.copy(account = me, merchants = me.merchants, session = session) }
        when {
            // An account that is not ACTIVE is denied whatever its role, and any payment data on
            // screen is dropped.
            me.status != "ACTIVE" -> {
                page(AuthPage.DENIED)
                mutable.update { it.copy(snapshot = null, selected = null, qr = null) }
            }
            me.role == "USER" || me.role == "ADMIN" -> page(AuthPage.DENIED)
            me.role == "PENDING" -> page(AuthPage.PENDING)
            me.role == "MERCHANT" -> {
                // The stored merchant is used if it is still in the list; otherwise the only
                // merchant, if there is exactly one. With none or several it goes to
                // MERCHANT_SELECT.
                val chosen = me.merchants.firstOrNull { it.id == session.merchantId } ?: me.merchants.singleOrNull()
                if (chosen == null) page(AuthPage.MERCHANT_SELECT)
                else {
                    // The selection is stored only when it differs from the session's.
                    if (session.merchantId != chosen.id) repo.select(chosen.id)
                    val finalSession = repo.sessions.read()
                    mutable.update { current ->
                        current.copy(
                            authPage = AuthPage.READY,
                            session = finalSession
                        )
                    }
                    refreshSnapshot()
                }
            }
            else -> page(AuthPage.DENIED)
        }
    }

    private suspend fun refreshSnapshot() {
        val snapshot = repo.snapshot()
        val previous = known
        // Announces the first payment that the baseline knew as not PAID and that is now PAID with
        // a verified source and time, in an online production snapshot. Example: known {a:
        // PENDING}, new a PAID, verified → a. A payment missing from the baseline is never
        // announced.
        val event = snapshot.payments.firstOrNull {
            !snapshot.offline && previous != null && previous[it.id] != null && previous[it.id] != "PAID" &&
                it.status == "PAID" && it.verifiedSource != null && it.verifiedAt != null && snapshot.environment == "production"
        }
        // An offline snapshot leaves the baseline unchanged, so the next online one is still
        // compared with the last online state.
        if (!snapshot.offline) {
            known = snapshot.payments.associate { it.id to it.status }
        }
        mutable.update {
            // The open payment is swapped for its fresh copy by id; if it is missing from the
            // snapshot, the old object stays.
            val selected = it.selected?.let { open -> snapshot.payments.firstOrNull { candidate -> candidate.id == open.id } ?: open }
            // A pending announcement stays until announcementConsumed, even after later refreshes.
            it.copy(error = null, snapshot = snapshot, selected = selected, announcement = event ?: it.announcement)
        }
    }

    suspend fun refresh() {
        // Checking isLocked makes a second caller return rather than wait for the running refresh.
        if (mutable.value.session.accessToken.isBlank() || refreshLock.isLocked) return
        refreshLock.lock()
        try {
            try {
                loadAccount()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // 401, 403 and 404 end the session on screen: token, consent and packages are
                // wiped, and the page goes to LOGIN for 401, otherwise DENIED.
                if (failure is ApiException && failure.status in setOf(401, 403, 404)) {
                    repo.stopLocalMonitoring()
                    mutable.update { s ->
                        s.copy(
                            error = failure.message,
                            session = s.session.copy(accessToken = "", consent = false, allowedPackages = emptySet()),
                            authPage = if (failure.status == 401) AuthPage.LOGIN else AuthPage.DENIED,
                            snapshot = null,
                            selected = null,
                            qr = null
                        )
                    }
                    return
                }
                // Merchants keep working from the last known snapshot when the account lookup fails.
                try {
                    // Rethrowing here lands in the catch below, so a non-merchant or a session
                    // with no merchant gets the offline message.
                    if (mutable.value.session.accountRole != "MERCHANT" || mutable.value.session.merchantId.isBlank()) throw failure
                    refreshSnapshot()
                    // When the snapshot still loads, a failure on the account side leaves the
                    // merchant on READY.
                    page(AuthPage.READY)
                } catch (offline: Exception) {
                    mutable.update { s -> s.copy(error = "Offline — status terakhir belum diperbarui") }
                }
            }
        } finally {
            refreshLock.unlock()
        }
    }

    /**
     * Wrapped in action only for the loading flag; refresh handles its own errors.
     */
    fun retry() = action { refresh() }
    fun login(url: String, email: String, password: String, environment: String) = action { repo.login(url, email, password, environment); loadAccount() }
    fun register(url: String, email: String, password: String, name: String, environment: String) = action {
        val r = repo.register(url, email, password, name, environment)
        mutable.update { it.copy(authPage = AuthPage.VERIFY_EMAIL, message = r) }
    }

    fun reset(url: String, email: String, environment: String) = action {
        val r = repo.reset(url, email, environment)
        mutable.update { it.copy(authPage = AuthPage.VERIFY_EMAIL, message = r) }
    }

    fun resend(email: String) = action { val r = repo.resend(email); mutable.update { it.copy(message = r) } }

    fun verify(link: String) = action {
        // A true result from verify goes to the password change; otherwise the account is reloaded
        // to pick up the new state.
        if (repo.verify(link)) page(AuthPage.CHANGE_PASSWORD) else loadAccount()
    }

    fun application(name: String, description: String, phone: String) = action {
        repo.submitApplication(name, description, phone); loadAccount(); mutable.update { it.copy(message = "Pengajuan tersimpan. Tunggu peninjauan administrator.") }
    }

    fun selectMerchant(id: String) = action {
        // Clearing the baseline keeps statuses from one merchant from being compared with
        // another's.
        repo.select(id); known = null; loadAccount()
    }

    fun create(amount: String, reference: String) = action {
        val n = amount.toLongOrNull()
        // Example: "abc" or "0" fails here, and action shows the message.
        require(n != null && n in 1L..10_000_000L) { "Nominal harus integer Rp1–Rp10.000.000" }
        // Example: amount 5000 with reference INV1 gives key "5000|INV1".
        val key = "$n|$reference"
        // Retrying the same amount and reference reuses the previous idempotency key
        val attempt = createAttempt?.takeIf { it.first == key }?.second ?: UUID.randomUUID().toString().also {
            createAttempt = key to it
        }
        val p = repo.create(n, reference, attempt)
        // On failure this line is skipped, so a retry with the same key sends the same idempotency
        // key.
        createAttempt = null
        val current = mutable.value
        mutable.update {
            // The new payment goes first in the current list. With no snapshot loaded, snapshot
            // stays null.
            it.copy(snapshot = current.snapshot?.copy(payments = listOf(p) + current.snapshot.payments), selected = p,
                qr = null)
        }
        loadQr(p.qrPath); refreshSnapshot()
    }

    fun open(payment: Payment) = action {
        val detailed = try {
            repo.detail(payment.id)
        } catch (failure: Exception) {
            // Only an offline snapshot falls back to the list copy; otherwise the failure is
            // passed on.
            if (mutable.value.snapshot?.offline == true) payment
            else throw failure
        }
        // Clearing qr keeps the previous payment's code off screen while the new one loads.
        mutable.update { it.copy(selected = detailed, qr = null) }
        loadQr(detailed.qrPath)
    }

    private suspend fun loadQr(path: String) {
        val bitmap = repo.image(path)
        mutable.update { it.copy(qr = bitmap) }
    }

    fun previewQr() = action {
        // Fetches a snapshot only for its qrPath; the stored snapshot is left unchanged.
        repo.snapshot().qrPath?.let { loadQr(it) }
    }
    fun close() = mutable.update { it.copy(selected = null, qr = null) }
    fun cancel() = action {
        // With nothing selected, no cancel is sent, but the snapshot is still refreshed.
        mutable.value.selected?.let { repo.cancel(it.id) }; refreshSnapshot()
    }

    fun enroll(name: String, packages: Set<String>, key: String = "") = action {
        repo.enroll(name, packages, key)
        mutable.update {
            it.copy(
                message = "Perangkat terhubung. Secret enrollment tidak disimpan. Izin notifikasi diberikan manual."
            )
        }
        refreshSnapshot()
    }

    fun rotate() = action { repo.rotate(); mutable.update { it.copy(message = "Token perangkat diperbarui") } }
    fun revoke() = action { repo.revoke(); refreshSnapshot() }
    fun pause() = action { repo.pause() }
    fun parserFormat(value: String) = action { repo.parserFormat(value) }
    fun upload(bytes: ByteArray, mime: String) = action { repo.upload(bytes, mime); refreshSnapshot(); mutable.update { it.copy(message = "QR asli disimpan tanpa mengubah nominal") } }
    fun clearSignals() = action { repo.deleteSignals(); refreshSnapshot() }

    fun loadSecurity() = action { val list = repo.activeSessions(); mutable.update { it.copy(activeSessions = list) } }
    fun revokeSession(id: String) = action { repo.revokeSession(id); val list = repo.activeSessions(); mutable.update { it.copy(activeSessions = list) } }
    fun changePassword(password: String) = action {
        require(password.length >= 12) { "Gunakan minimal 12 karakter" }
        repo.changePassword(password)
        loadAccount()
        mutable.update { it.copy(message = "Password diperbarui dan sesi lain dicabut.") }
    }

    fun loadKeys() = action { val list = repo.keys(); mutable.update { it.copy(keys = list) } }
    fun createKey(name: String, layer: String) = action {
        // The returned secret stays in state until dismissSecret.
        val s = repo.createKey(name, layer); val list = repo.keys(); mutable.update { it.copy(keys = list, oneTimeSecret = s) }
    }

    fun rotateKey(id: String) = action {
        val s = repo.rotateKey(id); val list = repo.keys(); mutable.update { it.copy(keys = list, oneTimeSecret = s) }
    }

    fun revokeKey(id: String) = action { repo.revokeKey(id); val list = repo.keys(); mutable.update { it.copy(keys = list) } }
    fun dismissSecret() = mutable.update { it.copy(oneTimeSecret = null) }
    fun loadHistory(more: Boolean = false) = action {
        // With more, paging continues from nextCursor and pages are appended; otherwise the list
        // restarts from the first page.
        val cursor = if (more) mutable.value.nextCursor else null
        val (page, next) = repo.history(cursor)
        mutable.update { it.copy(history = if (more) it.history + page else page, nextCursor = next) }
    }

    fun localError(message: String) = mutable.update { it.copy(error = message) }
    /**
     * These bypass action: no loading flag, and the caller must handle failures.
     */
    suspend fun export(): String = repo.export()
    suspend fun realtimeConfig(): JSONObject = repo.realtimeConfig()
    fun realtimeState(value: String) = mutable.update { it.copy(realtime = value) }

    fun logout() = action {
        val revoked = repo.logout(); known = null
        // Replaces the whole state, so account, snapshot, keys and queue go back to defaults; the
        // queue changes again when the count flow emits.
        mutable.value = TerminalState(message = if (revoked) "Keluar dan sesi dicabut" else "Kredensial lokal dihapus. Pencabutan server belum berhasil; cabut dari dashboard.", authPage = AuthPage.LOGIN)
    }

    fun announcementConsumed() = mutable.update { it.copy(announcement = null) }
}
