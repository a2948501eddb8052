/*
 * Drives the home screen. At construction it picks either the signed-in user page or the visitor
 * page. On the user page it loads the user, their books and their followed books through
 * HomeInteractor and binds them to the view. The view is held weakly, and every view call goes
 * through the nullable view property, so calls made after the view is gone do nothing. EventBus
 * events and activity results only set shouldReload, which is consumed on the next start or
 * resume. viewCreated registers with EventBus and viewDisposed unregisters, so the two must be
 * paired.
 */
package jp.raltetro.dokonokoapp.usecase.home.presenter

import android.app.Activity.RESULT_OK
import android.content.Intent

import java.lang.ref.WeakReference
import java.util.Date

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.domain.AccountInteractor
import jp.raltetro.dokonokoapp.account.view.AccountNavigationView
import jp.raltetro.dokonokoapp.model.Activity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.Classification
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.local.BookEvent
import jp.raltetro.dokonokoapp.model.local.LocalEvent
import jp.raltetro.dokonokoapp.model.local.UserEvent
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.news.domain.NewsInteractor
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.usecase.home.domain.HomeInteractor
import jp.raltetro.dokonokoapp.usecase.home.view.HomeView
import jp.raltetro.dokonokoapp.user.model.EditingUser
import jp.raltetro.dokonokoapp.user.presenter.UserHeaderPresenter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class HomePresenter : PresenterLifecycle<HomeView>, UserHeaderPresenter {
    companion object {
        /**
         * The page is chosen once from sign-in state and switched to User by LoginEvent; nothing
         * here switches it back to Visitor.
         */
        private enum class Page {
            Visitor,
            User
        }

        /**
         * Compared in onActivityResult to recognise the result of the book creation screen.
         */
        val REQUEST_CREATE_BOOK = 6009
    }

    /**
     * Null until viewCreated; being weak, it does not keep the view alive.
     */
    private var ref: WeakReference<HomeView>? = null
    private var page: Page
    /**
     * Pending-reload flag set by events, background transitions and activity results while the
     * screen may be hidden; cleared once a reload is started in viewStarted or viewResumed.
     */
    private var shouldReload = false
    private val interactor = HomeInteractor()
    private val newsInteractor = NewsInteractor
    private val strings = Resource
    private val view: HomeView?
        get() = ref?.get()

    /**
     * Read once at construction, so a later sign-in reaches this presenter only through
     * LoginEvent.
     */
    init {
        page = pageForCurrentState()
    }

    val hasSignIn: Boolean
        get() = interactor.hasSignIn

    override fun viewCreated(v: HomeView) {
        ref = WeakReference(v)
        // Binds the cached signed-in user at once, then starts a full load that rebinds everything
        // when it answers.
        if (page == Page.User) {
            view?.bindUser(interactor.getUser()!!)
            loadUserData()
        }

        // Pairs with unregister in viewDisposed; events posted before this point are not received.
        EventBus.getDefault().register(this)
    }

    override fun viewStarted(v: HomeView) {
        if (page == Page.User) {
            // Shows the last loaded details without waiting; userDetails stays null until the
            // first successful load.
            interactor.userDetails?.let { u -> view?.updateUser(u) }
            if (shouldReload) {
                loadUserData()
                shouldReload = false
            }
        }
    }

    override fun viewResumed() {
        // Not gated on page, but loadUserData does nothing on the Visitor page, so there the flag
        // is simply cleared.
        if (shouldReload) {
            loadUserData()
            shouldReload = false
        }
    }

    override fun viewPaused() = Unit

    override fun viewStopped() = Unit

    fun viewDisposed() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEventMainThread(event: AccountInteractor.LoginEvent) {
        // Switches layout first, so the bind and load below target the user page.
        page = Page.User
        view?.reloadView()

        view?.bindUser(interactor.getUser()!!)
        loadUserData()
    }

    @Subscribe
    fun onEventMainThread(event: LocalEvent) {
        // The loaded user gets to apply the event first, and the OR keeps an earlier pending
        // reload even when update returns false.
        interactor.userDetails?.let { user -> shouldReload = user.update(event) || shouldReload }
        if (event is BookEvent) {
            // A created book is shown immediately as a LocalBook, while the reload scheduled below
            // later replaces the list with loaded data.
            if (event.action == BookEvent.Action.CREATE) {
                event.book?.let { addCreatedBook(it) }
            }
            shouldReload = true
        } else if (event is UserEvent) {
            shouldReload = true
        }
    }

    @Subscribe
    fun onEventMainThread(event: NewsInteractor.ArrivedNewsEvent) {
        view?.updateNewsCat(event.latest)
    }

    @Subscribe
    fun onEventMainThread(event: RaltetroApp.AppEvent) {
        // Only a move to the background schedules a reload, which then runs at the next start or
        // resume.
        if (event.kind == RaltetroApp.AppEvent.Kind.BACKGROUND) {
            shouldReload = true
        }
    }

    override fun onAvatarPressed() {
        editProfilePressed()
    }

    override fun onNamePressed() {
        editProfilePressed()
    }

    override fun onPlacePressed() {
        editProfilePressed()
    }

    override fun onFollowingBooksPressed() {
        view?.showFollowingBooks(interactor.getUser()!!.id)
    }

    fun onRefresh() {
        if (hasSignIn) {
            // The success flag is not checked, so the indicator ends after both success and error;
            // this callback runs only when loadUserData actually loads, on the User page.
            loadUserData { success ->
                newsInteractor.checkNewArrivedNews()
                view?.endRefresh()
            }
        }
    }

    fun signupPressed() = view?.showAccountNavigationView(AccountNavigationView.Step.REGISTRATION_COMMITMENT)

    fun signinPressed() = view?.showAccountNavigationView(AccountNavigationView.Step.SIGNIN)

    fun newBookPressed() = view?.showBookComposeView()

    fun latestNewsPressed(news: Activity?) = view?.showNewsListView(news?.resourceType)

    fun newsPressed() = view?.showNewsListView(null)

    fun historyPressed() = view?.showHistoryListView()

    /**
     * Does nothing until user details have been loaded once.
     */
    fun editProfilePressed() = interactor.userDetails?.let { view?.showUserEditView(EditingUser.instance(it)) }

    fun userSettingsPressed() = view?.showUserSettingsView()

    fun rulebookPressed() = view?.showRulebookView()

    fun qaPressed() = view?.openQandAView()

    fun aboutPressed() = view?.showAboutView()

    fun onBookSelected(index: Int) {
        // The index is a position in interactor.userBooks, the same sorted list handed to
        // bindUserBooks.
        view?.showBookView(interactor.userBooks[index])
    }

    fun onFavoriteBookSelected() {
        view?.showFavoriteBookView()
    }

    fun onFollowingBookSelected(index: Int) {
        view?.showBookView(interactor.userFollowingBooks[index])
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result of the create request schedules a reload; cancelled results and
        // other request codes are ignored.
        if (requestCode == REQUEST_CREATE_BOOK && resultCode == RESULT_OK) {
            shouldReload = true
        }
    }

    private fun pageForCurrentState(): Page = if (hasSignIn) Page.User else Page.Visitor

    private fun loadUserData(callback: ((Boolean) -> Unit)? = null) {
        // On the Visitor page nothing is loaded and the callback is not invoked.
        if (page == Page.User) {
            view?.showIndicator(true)

            interactor.loadUserInfo({ newUser: User, books: List<Book>, followingBooks: List<Book> ->
                interactor.userDetails = newUser
                // Sorted by id ascending, so ids 7, 3, 5 become 3, 5, 7; followed books keep the
                // order they arrived in.
                interactor.userBooks = books.sortedBy { it.id }
                interactor.userFollowingBooks = followingBooks

                view?.let {
                    it.showIndicator(false)
                    it.bindUser(newUser)
                    it.bindUserBooks(interactor.userBooks)
                    it.bindFollowingBooks(followingBooks)
                }
                // Invoked after the view is bound, so callers such as onRefresh end the refresh
                // with the data already shown.
                callback?.invoke(true)
            }, { error: RaltetroError ->
                view?.let {
                    it.showIndicator(false)
                    // The error's details are dropped and a generic string resource is shown.
                    it.showError(strings.loadString(R.string.error_generic))
                }

                callback?.invoke(false)
            })
        }
    }

    private fun addCreatedBook(book: Book) {
        // Copied so the list held by the interactor is not changed in place before the duplicate
        // check.
        val newBooks = arrayListOf<Book>().apply { addAll(interactor.userBooks) }
        // Duplicate guard: if a reload already brought a book with this id, nothing is added or
        // rebound.
        val isAdded = newBooks.filter { it.id == book.id }.isNotEmpty()
        if (!isAdded) {
            // Re-sorted after adding, so a new id 9 placed among 3, 5, 7 ends up last, keeping
            // onBookSelected indexes aligned with the bound list.
            newBooks.add(LocalBook(book))
            interactor.userBooks = newBooks.sortedBy { it.id }
            view?.bindUserBooks(interactor.userBooks)
        }
    }

    // Proxy to a book that delegates everything except its user, which is
    // always null.
    class LocalBook (private val book: Book) : Book {
        override val id: Long get() = book.id

        override val name: String? get() = book.name

        override val coverUrl: String? get() = book.coverUrl

        override val latestFollowed: Boolean get() = book.latestFollowed

        override val latestFollowersCount: Long get() = book.latestFollowersCount

        override val identifier: String? get() = book.identifier

        override val iconUrl: String? get() = book.iconUrl

        override val description: String? get() = book.description

        override val userId: Long? get() = book.userId

        override val type: String get() = book.type

        override val postsCount: Long? get() = book.postsCount

        override val birthDate: Date? get() = book.birthDate

        override val isMine: Boolean get() = book.isMine

        override val user: User? get() = null

        override val followed: Boolean? get() = book.followed

        override val followersCount: Long? get() = book.followersCount

        override val latestPosts: List<Post>? get() = book.latestPosts

        override val gender: String? get() = book.gender

        override val petState: String? get() = book.petState

        override val microchip: String? get() = book.microchip

        override val licenseNumber: String? get() = book.licenseNumber

        override val feature: String? get() = book.feature

        override val length: Double? get() = book.length

        override val weight: Double? get() = book.weight

        override val collarFeature: String? get() = book.collarFeature

        override val classification: Classification? get() = book.classification

        override val memorialComment: String? get() = book.memorialComment

        override val sideImageUrl: String? get() = book.sideImageUrl

        override val charaImageUrl: String? get() = book.charaImageUrl

        override val sizeImageUrl: String? get() = book.sizeImageUrl

        override val hasMicrochip: Boolean? get() = book.hasMicrochip

        /**
         * Forwarding events keeps the wrapped book's state current through the proxy.
         */
        override fun update(event: LocalEvent): Boolean = book.update(event)
    }
}
