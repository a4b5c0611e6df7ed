/*
 * Holds the whole terminal state as one immutable value in which every field has a default, so
 * TerminalState() is the starting state: not loading, no error or message, authPage at STARTUP, a
 * fresh Session, empty lists and a queue of zero.
 */
package id.biz.manjifood.gateway.feature

import android.graphics.Bitmap
import id.biz.manjifood.gateway.core.security.Session
import id.biz.manjifood.gateway.data.Account
import id.biz.manjifood.gateway.data.KeyInfo
import id.biz.manjifood.gateway.data.Merchant
import id.biz.manjifood.gateway.data.Payment
import id.biz.manjifood.gateway.data.SessionInfo
import id.biz.manjifood.gateway.data.Snapshot

/**
 * Changes are made with copy, naming only the altered fields; realtime starts as fixed status text
 * rather than null.
 */
data class TerminalState(
    val loading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val authPage: AuthPage = AuthPage.STARTUP,
    val session: Session = Session(),
    val account: Account? = null,
    val merchants: List<Merchant> = emptyList(),
    val snapshot: Snapshot? = null,
    val selected: Payment? = null,
    val qr: Bitmap? = null,
    val queue: Int = 0,
    val announcement: Payment? = null,
    val keys: List<KeyInfo> = emptyList(),
    val activeSessions: List<SessionInfo> = emptyList(),
    val oneTimeSecret: String? = null,
    val history: List<Payment> = emptyList(),
    val nextCursor: String? = null,
    val realtime: String = "Belum terhubung",
)
