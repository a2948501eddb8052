/*
 * Contract for views that can scroll their content back to the top.
 */
package jp.raltetro.dokonokoapp.view

interface Scrollable {
    fun scrollToTop()
}
