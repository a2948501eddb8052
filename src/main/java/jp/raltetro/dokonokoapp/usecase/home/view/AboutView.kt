/*
 * Callbacks through which a presenter drives the About screen's title, pages, popup and mail.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

interface AboutView {
    fun setTitle(title: String)

    fun showWebView(url: String, title: String)

    fun showTextView(text: String, title: String)

    fun showShelterPopup()

    fun openMail(to: String, body: String)
}
