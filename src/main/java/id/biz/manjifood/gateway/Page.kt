/*
 * Lists the eleven pages a Nav entry can point to.
 */
package id.biz.manjifood.gateway

enum class Page {
    HOME,
    CREATE,
    HISTORY,
    LISTENER,
    ENROLL,
    PROFILE,
    INTEGRATION,
    SECURITY,
    SYNC,
    SETTINGS,
    INFO,
}
