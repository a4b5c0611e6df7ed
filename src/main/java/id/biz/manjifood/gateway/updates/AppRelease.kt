/*
 * Immutable value for one release entry, compared and copied by value.
 */
package id.biz.manjifood.gateway.updates

data class AppRelease(val id: String, val name: String, val code: Long, val size: Long, val minSdk: Int, val sha256: String, val signer: String, val download: String, val notes: List<String>)
