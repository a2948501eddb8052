/*
 * Declares the callbacks a home presenter uses to drive its screen: rebuilding the content,
 * binding user, book and news data, opening detail screens, toggling a progress indicator and
 * showing errors.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import jp.raltetro.dokonokoapp.account.view.AccountNavigationView
import jp.raltetro.dokonokoapp.model.Activity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.user.model.EditingUser

interface HomeView {
    /**
     * Rebuilds the content for the current sign-in state.
     */
    fun reloadView()

    fun endRefresh()

    fun bindUser(user: User)

    fun updateUser(user: User)

    fun bindUserBooks(books: List<Book>)

    fun bindFollowingBooks(books: List<Book>)

    fun showFollowingBooks(userId: Long)

    fun showFavoriteBookView()

    fun showAccountNavigationView(step: AccountNavigationView.Step)

    fun showNewsListView(selectedType: String?)

    fun updateNewsCat(news: Activity?)

    fun showBookComposeView()

    fun showBookView(book: Book)

    fun showHistoryListView()

    fun showUserSettingsView()

    fun showRulebookView()

    fun openQandAView()

    fun showAboutView()

    fun showUserEditView(user: EditingUser)

    fun showIndicator(show: Boolean)

    fun showError(msg: String)
}
