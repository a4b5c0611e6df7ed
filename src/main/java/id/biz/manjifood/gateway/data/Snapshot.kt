/*
 * Immutable bundle of merchant details, verified total and payments; lastSync defaults to
 * System.currentTimeMillis() at each construction, offline to false, and the other optional fields
 * to empty.
 */
package id.biz.manjifood.gateway.data

data class Snapshot(
    val merchantName: String,
    val role: String,
    val environment: String,
    val verifiedTotal: Long,
    val payments: List<Payment>,
    val signalCount: Int,
    val qrPath: String?,
    val lastSync: Long = System.currentTimeMillis(),
    val offline: Boolean = false,
    val identifier: String = "",
    val allowedSources: Set<String> = emptySet(),
)
