package id.biz.manjifood.gateway.feature

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.biz.manjifood.gateway.core.db.SignalDao
import id.biz.manjifood.gateway.data.MerchantRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TerminalViewModel(
    app: Application,
    val repo: MerchantRepository,
    dao: SignalDao,
) : AndroidViewModel(app) {
    val mutable = MutableStateFlow(TerminalState())

    init {
        viewModelScope.launch {
            // Collected until the ViewModel is cleared, so the signal count stays live.
            dao.count().collect { count ->
                mutable.update { it.copy(signalCount = count) }
            }
        }
    }

    suspend fun changePassword(password: String) = run {
        // Rejects short passwords before any repository call is made.
        require(password.length >= 12) { "Gunakan minimal 12 karakter" }
        repo.changePassword(password)
        loadAccount()
        mutable.update { it.copy(message = "Password diperbarui dan sesi lain dicabut.") }
    }

    suspend fun create(amount: String, reference: String) = run {
        val n = amount.toLongOrNull()
        // Blank or non-numeric input fails here, as do zero and negative values.
        require(n != null && n in 1L..10_000_000L) { "Nominal harus integer Rp1–Rp10.000.000" }
        // A new amount or reference gives a new key, which means a fresh idempotency key, e.g.
        // "5000|INV1".
        val key = "$n|$reference"
        // Retrying the same amount and reference reuses the previous idempotency key
        var attempt = createAttempt?.takeIf { it.first == key }?.second ?: UUID.randomUUID().toString().also {
            createAttempt = key to it
        }
        val p = repo.create(n, reference, attempt)
        // Cleared only after a successful create, so a failed call keeps the key and the next
        // retry with the same amount and reference resends it.
        createAttempt = null
        mutable.update { it.copy(payment = p, qrPath = null) }
        refreshSnapshot()
        loadQr(p.qrPath)
    }
}
