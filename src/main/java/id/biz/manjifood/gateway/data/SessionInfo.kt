/*
 * Immutable value for one session, holding its timestamps as strings and a revoked flag.
 */
package id.biz.manjifood.gateway.data

data class SessionInfo(
    val id: String,
    val name: String,
    val lastSeen: String,
    val expires: String,
    val revoked: Boolean,
)
