/*
 * Immutable holder of connection, token and device state; every field has a default of empty,
 * zero, false or an empty set, except accountRole "PENDING" and parserFormat "RP_INDONESIAN", so
 * Session() builds a blank session.
 */
package id.biz.manjifood.gateway.core.security

data class Session(
    val baseUrl: String = "",
    val accessToken: String = "",
    val merchantId: String = "",
    val deviceId: String = "",
    val deviceToken: String = "",
    val deviceExpiresAt: String = "",
    val consent: Boolean = false,
    val allowedPackages: Set<String> = emptySet(),
    val environment: String = "",
    val refreshToken: String = "",
    val expiresAt: Long = 0,
    val accountRole: String = "PENDING",
    val userId: String = "",
    val parserFormat: String = "RP_INDONESIAN",
)
