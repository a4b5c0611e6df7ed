/*
 * Enumerates the authentication steps; TerminalState holds one, starting at STARTUP.
 */
package id.biz.manjifood.gateway.feature

enum class AuthPage { STARTUP, LOGIN, REGISTER, VERIFY_EMAIL, RESET_REQUEST, CHANGE_PASSWORD, PENDING, DENIED, MERCHANT_SELECT, READY }
