/*
 * Immutable key description: identifiers, name, layer, expiry as text and a revoked flag.
 */
package id.biz.manjifood.gateway.data

data class KeyInfo(
    val id: String,
    val name: String,
    val publicId: String,
    val layer: String,
    val expires: String,
    val revoked: Boolean,
)
