/*
 * Hosts the home screen and forwards its lifecycle events and activity results to a HomePresenter,
 * which calls back through HomeView. Before the layout is built, onCreate picks a content
 * component: UserHomeViewComponent when the presenter reports a sign-in, VisitorHomeViewComponent
 * otherwise. The root is a FrameLayout holding one child with the id home_content_view, and
 * reloadView swaps that child for a freshly built component. Data-binding callbacks reach the
 * component only when it is a UserHomeViewComponent and do nothing for a visitor. Navigation
 * callbacks start other activities, passing their arguments as intent extras.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.view.AccountNavigationPopupActivity
import jp.raltetro.dokonokoapp.account.view.AccountNavigationView
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.book.view.BookComposePopupActivity
import jp.raltetro.dokonokoapp.book.view.BooksListActivity
import jp.raltetro.dokonokoapp.model.Activity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.usecase.home.presenter.HomePresenter
import jp.raltetro.dokonokoapp.user.model.EditingUser
import jp.raltetro.dokonokoapp.user.view.UserEditActivity
import jp.raltetro.dokonokoapp.view.util.progress

import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.toast
import org.parceler.Parcels

class HomeFragment : Fragment(), HomeView {

    /**
     * Set in onCreate and replaced by reloadView; layout code dereferences it with !!, so it must
     * be set before onCreateView runs.
     */
    private var viewComponent: HomeViewComponent? = null
    private val presenter = HomePresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Chooses the component here so onCreateView always has one to load.
        reloadViewComponent()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return UI {
            frameLayout {
                id = R.id.home_root_view
                // Tagging the content child with a fixed id lets reloadView find and remove it
                // later without touching the root.
                viewComponent?.loadView(context)!!.apply {
                    id = R.id.home_content_view
                    addView(this)
                }
            }
        }.view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.viewCreated(this)
    }

    override fun onStart() {
        super.onStart()
        presenter.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.viewResumed()
    }

    override fun onPause() {
        super.onPause()
        presenter.viewPaused()
    }

    override fun onStop() {
        super.onStop()
        presenter.viewStopped()
    }

    override fun onDestroy() {
        presenter.viewDisposed()
        super.onDestroy()
    }

    override fun reloadView() {
        // Returns quietly when there is no view yet or the root is not a FrameLayout, so a reload
        // before onCreateView does nothing.
        val viewGroup = (view as? FrameLayout) ?: return
        // Throws if the content child with the fixed id is missing.
        viewGroup.removeView(view?.findViewById<View>(R.id.home_content_view) ?: throw TypeCastException("null cannot be cast to non-null type android.view.View"))
        // Re-reads hasSignIn, so after signing in the visitor component is replaced by the user
        // one, or the reverse after signing out.
        reloadViewComponent()
        // The new child gets the same id again so the next reload can find it.
        viewGroup.addView(viewComponent?.loadView(viewGroup.context)!!.apply { id = R.id.home_content_view })
    }

    /**
     * A visitor component has no refresh state, so the call does nothing unless a
     * UserHomeViewComponent is showing.
     */
    override fun endRefresh() {
        (viewComponent as? UserHomeViewComponent)?.endRefresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only the enum ordinal travels in the intent, so reordering Step changes which step the popup
     * receives.
     */
    override fun showAccountNavigationView(step: AccountNavigationView.Step) {
        startActivity(Intent(activity, AccountNavigationPopupActivity::class.java)
                .putExtra(AccountNavigationPopupActivity.EXTRA_STEP, step.ordinal)
        )
    }

    override fun bindUser(user: User) {
        (viewComponent as? UserHomeViewComponent)?.bindUser(user)
    }

    override fun updateUser(user: User) {
        (viewComponent as? UserHomeViewComponent)?.updateUser(user)
    }

    override fun bindUserBooks(books: List<Book>) {
        (viewComponent as? UserHomeViewComponent)?.bindUserBooks(books)
    }

    override fun bindFollowingBooks(books: List<Book>) {
        (viewComponent as? UserHomeViewComponent)?.bindFollowingBooks(books)
    }

    override fun showFollowingBooks(userId: Long) {
        startActivity(Intent(activity, BooksListActivity::class.java)
                .putExtra(BooksListActivity.EXTRA_USER_ID, userId)
        )
    }

    override fun showBookComposeView() {
        // The result comes back through onActivityResult to the presenter, tagged with
        // REQUEST_CREATE_BOOK.
        startActivityForResult(Intent(activity, BookComposePopupActivity::class.java), HomePresenter.REQUEST_CREATE_BOOK)
    }

    /**
     * HomeDetailActivity shows one of several contents, chosen by the EXTRA_CONTENT value; this
     * one selects the news list.
     */
    override fun showNewsListView(selectedType: String?) {
        Intent(activity, HomeDetailActivity::class.java).also {
            it.putExtra(HomeDetailActivity.EXTRA_CONTENT, HomeDetailActivity.CONTENT_NEWS)
            // A null selectedType leaves EXTRA_ARGS absent rather than storing null.
            if (selectedType != null) it.putExtra(HomeDetailActivity.EXTRA_ARGS, selectedType)
            startActivity(it)
        }
    }

    override fun showHistoryListView() {
        Intent(activity, HomeDetailActivity::class.java).also {
            it.putExtra(HomeDetailActivity.EXTRA_CONTENT, HomeDetailActivity.CONTENT_HISTORY)
            startActivity(it)
        }
    }

    override fun showUserSettingsView() {
        Intent(activity, HomeDetailActivity::class.java).also {
            it.putExtra(HomeDetailActivity.EXTRA_CONTENT, HomeDetailActivity.CONTENT_SETTINGS)
            startActivity(it)
        }
    }

    override fun showRulebookView() {
        Intent(activity, HomeDetailActivity::class.java).also {
            it.putExtra(HomeDetailActivity.EXTRA_CONTENT, HomeDetailActivity.CONTENT_RULEBOOK)
            startActivity(it)
        }
    }

    override fun openQandAView() {
        // The Q and A page opens in whatever app handles ACTION_VIEW for the URL loaded from the
        // string resource.
        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(Resource.loadString(R.string.url_q_and_a))))
    }

    override fun showAboutView() {
        Intent(activity, HomeDetailActivity::class.java).also {
            it.putExtra(HomeDetailActivity.EXTRA_CONTENT, HomeDetailActivity.CONTENT_ABOUT)
            startActivity(it)
        }
    }

    override fun showUserEditView(user: EditingUser) {
        // EditingUser is wrapped with Parceler so it can travel as a Parcelable extra.
        startActivity(Intent(activity, UserEditActivity::class.java)
                .putExtra(UserEditActivity.EXTRA_EDITING_USER, Parcels.wrap<EditingUser>(user))
        )
    }

    /**
     * A null news item is passed straight through to the component.
     */
    override fun updateNewsCat(news: Activity?) {
        (viewComponent as? UserHomeViewComponent)?.bindNewArrivedNews(news)
    }

    override fun showBookView(book: Book) {
        // The book screen receives only the id and type, not the Book object.
        startActivity(Intent(activity, BookActivity::class.java)
                .putExtra(BookActivity.EXTRA_BOOK_ID, book.id)
                .putExtra(BookActivity.EXTRA_BOOK_TYPE, book.type)
        )
    }

    override fun showFavoriteBookView() {
        startActivity(Intent(activity, FavoritesActivity::class.java))
    }

    /**
     * The progress indicator is applied to the root view group, so it covers whichever component
     * is showing.
     */
    override fun showIndicator(show: Boolean) {
        (view as? ViewGroup)?.progress(show)
    }

    override fun showError(msg: String) {
        activity.toast(msg)
    }

    /**
     * Only replaces the field; reloadView is what swaps the child on screen.
     */
    private fun reloadViewComponent() {
        viewComponent = if (presenter.hasSignIn) {
            UserHomeViewComponent(presenter)
        } else {
            VisitorHomeViewComponent(presenter)
        }
    }
}
