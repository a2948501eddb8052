/*
 * Shows one user's profile screen: a header for the user, a grid of their books and a background
 * image, all inside a pull-to-refresh scroll view. Every lifecycle event, menu choice, book tap
 * and refresh gesture is forwarded to a UserPresenter built from the user id in the launching
 * intent. The presenter pushes data and navigation back through the public methods at the bottom.
 * The presenter is told about the view before the layout is built, so the lateinit view fields are
 * still unassigned at that moment.
 */
package jp.raltetro.dokonokoapp.user.view

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.view.BooksListActivity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.user.presenter.UserPresenter
import jp.raltetro.dokonokoapp.view.MenuHeaderView
import jp.raltetro.dokonokoapp.view.ModalActivity
import jp.raltetro.dokonokoapp.view.util.progress
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.support.v4.swipeRefreshLayout
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class UserActivity : ModalActivity() {

    companion object {
        /**
         * Intent extra key that carries the id of the user to show.
         */
        val EXTRA_USER_ID: String = "userId"
    }

    private lateinit var presenter: UserPresenter

    private lateinit var userHeaderView: UserHeaderView
    private lateinit var backgroundView: ImageView
    private lateinit var booksGridView: BooksGridView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the intent has no EXTRA_USER_ID, the presenter gets 0 as the user id.
        presenter = UserPresenter(intent.getLongExtra(EXTRA_USER_ID, 0))
        // Called before frameLayout below assigns the view fields, so they are still unassigned
        // during this call.
        presenter.viewCreated(this)

        frameLayout {
            backgroundColor = Color.WHITE

            swipeRefreshLayout = swipeRefreshLayout {
                scrollView {
                    verticalLayout {

                        // The header holds the presenter itself, so its own controls can reach the
                        // presenter without going through this activity.
                        userHeaderView = ankoView({ UserHeaderView(it, presenter) }) {}.lparams(matchParent, wrapContent)

                        ankoView({ MenuHeaderView(it) }) { setText(R.string.mybook) }.lparams(matchParent, wrapContent) { setMargins(0, dip(8), 0, 0) }
                        booksGridView = ankoView({ BooksGridView(it) }) {
                            textGravity = Gravity.CENTER
                            setOnBookClickListener { book -> presenter.onBookPressed(book) }
                        }.lparams(matchParent, wrapContent) { setMargins(0, dip(8), 0, dip(8)) }
                        // Shown under the grid until setBooks receives a non-empty list.
                        backgroundView = imageView(R.drawable.raltetro_user_background) {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                        }.lparams(matchParent, wrapContent)
                    }
                }
                // The refresh spinner stays visible until the presenter calls refreshDidEnd.
                setOnRefreshListener { presenter.onRefresh() }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        presenter.viewStarted(this)

        // Rebuilds the options menu on each start, so onCreateOptionsMenu asks the presenter
        // again, for example after the blocked state has changed.
        invalidateOptionsMenu()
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

        // The presenter is disposed before super.onDestroy, while the activity is still fully
        // alive.
        presenter.viewDisposed()

        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The presenter fills the menu and decides the return value, which controls whether the
        // menu is shown.
        return presenter.onCreateMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Block and unblock are handled here and report the event as consumed; any other item id
        // goes to ModalActivity.
        return when (item.itemId) {
            R.id.block_user -> {
                presenter.onBlockMenu()
                true
            }
            R.id.unblock_user -> {
                presenter.onUnblockMenu()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun setUser(user: User) {
        userHeaderView.bindUser(user)
    }

    fun updateUser(user: User) {
        userHeaderView.updateUser(user)
    }

    fun setBooks(books: List<Book>) {
        booksGridView.setBooks(books)

        // An empty list leaves the background visible. Once hidden, this method never shows it
        // again, even if a later call passes an empty list.
        if (books.isNotEmpty()) {
            backgroundView.visibility = View.GONE
        }
    }

    fun update() {
    }

    fun updateMenu() {
        invalidateOptionsMenu()
    }

    fun setBlocked(blocked: Boolean) {
        userHeaderView.setBlocked(blocked)
    }

    fun refreshDidEnd() {
        // Stops the spinner that the swipe gesture started.
        swipeRefreshLayout.isRefreshing = false
    }

    fun showProgress(show: Boolean) {
        progress(show, false)
    }

    fun showError(msg: String) {
        RaltetroApp.toast(msg)
    }

    fun showFollowingBooks(userId: Long) {
        // Opens the book list for the given user, passing the id under BooksListActivity's own
        // extra key.
        startActivity(Intent(this, BooksListActivity::class.java).apply {
            putExtra(BooksListActivity.EXTRA_USER_ID, userId)
        })
    }
}
