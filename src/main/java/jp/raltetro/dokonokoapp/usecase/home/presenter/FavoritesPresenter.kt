/*
 * Shows favorited posts in a switchable grid or linear list, loading only while signed in and
 * paging by the last post's favoriteId; the menu action flips the style and refreshes the
 * fragment.
 */
package jp.raltetro.dokonokoapp.usecase.home.presenter

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.post.presenter.PostsListPresenter
import jp.raltetro.dokonokoapp.usecase.home.domain.FavoritesInteractor
import jp.raltetro.dokonokoapp.usecase.home.view.FavoritesFragment

class FavoritesPresenter : PostsListPresenter() {
    companion object {
        val LIST_STYLE_GRID = 0
        var LIST_STYLE_LINEAR = 1
            private set
    }

    private val accountRepository = RaltetroApp.accountRepository
    private var _listStyle = LIST_STYLE_GRID

    init {
        interactor = FavoritesInteractor()
    }

    override fun canLoad() = hasSignIn()

    /**
     * Cursor for the next page: null when no view is attached or no posts are shown yet.
     */
    override fun nextQuery(): Long? {
        return view?.posts?.lastOrNull()?.favoriteId
    }

    val listStyle: Int
        get() = _listStyle

    fun hasSignIn(): Boolean {
        return accountRepository.isSignIn
    }

    fun viewTypeMenuPressed() {
        toggleListStyle()
        // The view must be a FavoritesFragment here; the style is toggled first so menu and layout
        // refresh after the change.
        val fragment = view as FavoritesFragment
        fragment.updateMenu()
        fragment.updateLayout()
    }

    private fun toggleListStyle() {
        _listStyle = if (_listStyle == LIST_STYLE_GRID) LIST_STYLE_LINEAR else LIST_STYLE_GRID
    }
}
