/*
 * Immutable snapshot of update progress; the defaults describe the state before any check or
 * download.
 */
package id.biz.manjifood.gateway.updates

data class AppUpdateState(val checking: Boolean = false, val checked: Boolean = false, val release: AppRelease? = null, val downloading: Boolean = false, val progress: Int = 0, val ready: Boolean = false, val error: String? = null)
