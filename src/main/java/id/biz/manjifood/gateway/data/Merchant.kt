/*
 * Value type that pairs a merchant's id and name with a role string.
 */
package id.biz.manjifood.gateway.data

data class Merchant(val id: String, val name: String, val role: String)
