package id.biz.manjifood.gateway.core.security

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps the one Session of this app in its private storage, so a signed-in merchant stays signed
 * in across a restart. Every read and write is synchronous and serialised.
 */
@Singleton
class SecureSession @Inject constructor(@ApplicationContext context: Context) {
    private val store = context.getSharedPreferences("merchant_session", Context.MODE_PRIVATE)

    @Synchronized
    fun read(): Session = Session(
        baseUrl = store.getString("base_url", "")!!,
        accessToken = store.getString("access_token", "")!!,
        merchantId = store.getString("merchant_id", "")!!,
        deviceId = store.getString("device_id", "")!!,
        deviceToken = store.getString("device_token", "")!!,
        deviceExpiresAt = store.getString("device_expires_at", "")!!,
        consent = store.getBoolean("consent", false),
        allowedPackages = store.getStringSet("allowed_packages", emptySet())!!.toSet(),
        environment = store.getString("environment", "")!!,
        refreshToken = store.getString("refresh_token", "")!!,
        expiresAt = store.getLong("expires_at", 0),
        accountRole = store.getString("account_role", "PENDING")!!,
        userId = store.getString("user_id", "")!!,
        parserFormat = store.getString("parser_format", "RP_INDONESIAN")!!,
    )

    @Synchronized
    fun save(session: Session) {
        store.edit()
            .putString("base_url", session.baseUrl)
            .putString("access_token", session.accessToken)
            .putString("merchant_id", session.merchantId)
            .putString("device_id", session.deviceId)
            .putString("device_token", session.deviceToken)
            .putString("device_expires_at", session.deviceExpiresAt)
            .putBoolean("consent", session.consent)
            .putStringSet("allowed_packages", session.allowedPackages)
            .putString("environment", session.environment)
            .putString("refresh_token", session.refreshToken)
            .putLong("expires_at", session.expiresAt)
            .putString("account_role", session.accountRole)
            .putString("user_id", session.userId)
            .putString("parser_format", session.parserFormat)
            .commit()
    }

    @Synchronized
    fun clear() {
        store.edit().clear().commit()
    }
}
