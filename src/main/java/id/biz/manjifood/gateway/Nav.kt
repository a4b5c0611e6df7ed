/*
 * Holds one navigation entry: a title, an integer icon and its target Page.
 */
package id.biz.manjifood.gateway

data class Nav(val title: String, val page: Page, val icon: Int)
