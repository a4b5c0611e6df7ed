/*
 * Immutable payment record whose verification source, time and transaction id may be null, and
 * whose creation time and timeline default to empty.
 */
package id.biz.manjifood.gateway.data

data class Payment(
    val id: String,
    val reference: String,
    val amount: Long,
    val status: String,
    val expires: String,
    val qrPath: String,
    val verifiedSource: String?,
    val verifiedAt: String?,
    val transactionId: String?,
    val createdAt: String = "",
    val timeline: List<String> = emptyList(),
)
