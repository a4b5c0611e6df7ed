/*
 * Immutable account record with nullable application status and review note, plus a list of
 * Merchant entries.
 */
package id.biz.manjifood.gateway.data

data class Account(
    val id: String,
    val name: String,
    val email: String,
    val role: String,
    val status: String,
    val applicationStatus: String?,
    val reviewNote: String?,
    val currentSessionId: String,
    val merchants: List<Merchant>,
)
