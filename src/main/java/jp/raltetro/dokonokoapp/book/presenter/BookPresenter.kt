/*
 * Drives a book screen: it works out which book to show from the activity's id, identifier, type
 * and tag, loads the book and its first posts through BookInteractor, and pushes cover, icon,
 * title, items and menu state into the BookActivity it holds weakly. User actions arrive as method
 * calls and leave as interactor requests whose callbacks update the view. EventBus LocalEvents
 * keep the shown book in step with changes made elsewhere, partly through shouldReload and
 * shouldPop flags that viewStarted acts on. viewCreated must run first because it creates the
 * interactor and registers for events, and viewDisposed unregisters. Boolean busy flags stop
 * follow, delete, book and post requests from overlapping.
 */
package jp.raltetro.dokonokoapp.book.presenter

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuItem
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.view.AccountNavigationPopupActivity
import jp.raltetro.dokonokoapp.account.view.AccountNavigationView
import jp.raltetro.dokonokoapp.book.domain.BookEditInteractor
import jp.raltetro.dokonokoapp.book.domain.BookInteractor
import jp.raltetro.dokonokoapp.book.model.BookContext
import jp.raltetro.dokonokoapp.book.model.EditingBook
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.book.view.BookEditActivity
import jp.raltetro.dokonokoapp.missing.view.MissingBoardComposeActivity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.ClassificationKind
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.local.BookEvent
import jp.raltetro.dokonokoapp.model.local.CommentEvent
import jp.raltetro.dokonokoapp.model.local.FollowEvent
import jp.raltetro.dokonokoapp.model.local.LocalEvent
import jp.raltetro.dokonokoapp.model.local.PostEvent
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.post.domain.PostInteractor
import jp.raltetro.dokonokoapp.post.presenter.PostsViewPresenter
import jp.raltetro.dokonokoapp.post.view.PostActivity
import jp.raltetro.dokonokoapp.presenter.AdditionalLoadablePresenter
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.search.domain.SearchInteractor
import jp.raltetro.dokonokoapp.user.view.UserActivity
import jp.raltetro.dokonokoapp.view.WebViewActivity
import jp.raltetro.dokonokoapp.view.util.progress
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast
import org.parceler.Parcels

class BookPresenter: PresenterLifecycle<BookActivity>, AdditionalLoadablePresenter, PostsViewPresenter {
    //region Companion
    companion object {
        /**
         * View modes passed to changeViewMode; selectedViewMode always holds one of these two
         * values.
         */
        val VIEWMODE_LIST = 0
        val VIEWMODE_GRID = 1

        /**
         * Request codes given to startActivityForResult and matched again in onReceiveResult.
         */
        val REQUEST_SIGNIN_FOR_FOLLOW = 20000
        val REQUEST_BOOK_EDIT = 100
    }
    //endregion

    //region Private Member
    private var ref: WeakReference<BookActivity>? = null

    /**
     * Copied from the view in viewCreated. It stays 0 for a tag-only book until searchTagBook
     * finds an exact name match, and follow, delete, revert and paging all send it.
     */
    internal var bookId = 0L
    /**
     * When non-null, loadBook uses it together with bookType, ahead of both bookId and bookTag.
     */
    private var bookIdentifier: String? = null
    private var bookType: String? = null
    /**
     * Held without one leading hash sign, as stripped in viewCreated.
     */
    private var bookTag: String? = null
    /**
     * Last book delivered by loadBook, null until a load succeeds; edit, missing-board and
     * edit-result handling use book!! and so need a loaded book.
     */
    internal var book: Book? = null
    /**
     * Recomputed with BookContext.from on every successful load; it decides which owner actions
     * the options menu offers.
     */
    private var bookContext: BookContext? = null
    /**
     * Set in viewCreated, so any load or follow call before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var interactor: BookInteractor
    private val searchInteractor = SearchInteractor()
    private val accountRepository = RaltetroApp.accountRepository

    private var isLoadingPosts = false
    private var isLoadingBook = false
    /**
     * Callbacks from loadBook calls made while a load is running; all are called with that load's
     * result and then cleared.
     */
    private val pendingBookCallbacks = mutableListOf<(Boolean) -> Unit>()
    internal var isDeletingBook = false
    internal var isRunningFollowAction = false
    /**
     * Follow choice remembered while the sign-in popup is open; onReceiveResult replays it after
     * RESULT_OK.
     */
    private var pendingFollow: Boolean? = null

    /**
     * isVisible follows resume and pause; the two flags below are set by events and acted on in
     * viewStarted.
     */
    private var isVisible = false
    private var shouldReload = false
    private var shouldPop = false

    internal val strings = Resource
    /**
     * Returns null before viewCreated or once the activity has been collected, so late callbacks
     * leave the UI alone.
     */
    internal fun getView(): BookActivity? = ref?.get()
    private var selectedViewMode: Int = VIEWMODE_LIST
    fun getCurrentViewMode() = selectedViewMode
    //endregion

    //region PresenterLifecycle
    override fun viewCreated(v: BookActivity) {
        ref = WeakReference(v)

        bookId = v.bookId
        bookIdentifier = v.bookIdentifier
        bookType = v.bookType
        // Removes one leading ASCII or full-width hash sign, so "#cat" and "＃cat" are both
        // searched as "cat"; a second leading sign would stay.
        bookTag = v.bookTag?.let {
            when {
                it.startsWith("#") -> it.substring(1)
                it.startsWith("＃") -> it.substring(1)
                else -> it
            }
        }
        interactor = BookInteractor()

        // Runs before any load, so the toolbar tint and up indicator depend only on bookType from
        // the intent.
        initializeView()

        // A tag with no id must first be turned into an id by search; the book is loaded only when
        // the search finds a match.
        if (bookId == 0L && bookTag != null) {
            searchTagBook { succeed -> if (succeed) loadBook() }

        } else {
            loadBook()
        }

        // Registered after the first load has started; events arriving before any load has
        // finished only set flags, because book is still null.
        EventBus.getDefault().register(this)
    }

    override fun viewStarted(v: BookActivity) {
        // Every start redraws the view. A pending delete then closes the screen; otherwise a
        // pending reload runs once and its flag is cleared.
        getView()?.reload()
        if (shouldPop) {
            getView()?.finish()

        } else if (shouldReload) {
            loadBook()
            shouldReload = false
        }
    }

    override fun viewResumed() {
        isVisible = true
    }

    override fun viewPaused() {
        isVisible = false
    }

    override fun viewStopped() {
    }

    fun viewDisposed() {
        EventBus.getDefault().unregister(this)
    }
    //endregion

    //region Listeners
    fun canBack() = !isDeletingBook

    override fun onAdditionalLoad() {
        // lastQuery acts as the paging cursor; when the view or the cursor is null, no page is
        // requested.
        getView()?.let { view->
            view.lastQuery?.let {
                loadBookPosts(from = it)
            }
        }
    }

    override fun onRefresh() {
        // refreshDidEnd runs on success and on failure, and also when another load was already
        // running, because the callback waits in the pending list.
        loadBook { getView()?.refreshDidEnd() }
    }

    override fun postSelected(postId: Long) {
        getView()?.let {
            it.startActivity(
                    Intent(it, PostActivity::class.java)
                            .putExtra(PostActivity.EXTRA_POST_ID, postId)
            )
        }
    }

    /**
     * Every LocalEvent first goes to book.update, then is handled by its type.
     */
    @Subscribe
    @Suppress("unused")
    fun onEventMainThread(event: LocalEvent) {
        book?.update(event)

        when (event) {
            is BookEvent -> {
                when (event.action) {
                    // An edit or delete elsewhere is only flagged here, even while visible;
                    // viewStarted reloads or finishes the screen on the next start.
                    BookEvent.Action.EDIT -> shouldReload = true
                    BookEvent.Action.DELETE -> shouldPop = true
                    else -> Unit
                }
            }

            is FollowEvent -> {
                getView()?.reload()
            }

            is PostEvent -> {
                // While visible, a deleted post is removed from the local list without a request,
                // and any other post action reloads the whole book; while hidden, a reload is
                // deferred to viewStarted.
                if (isVisible) {
                    when (event.action) {
                        PostEvent.Action.DELETE -> {
                            extractPost(event.postId)
                        }

                        else -> {
                            loadBook()
                        }
                    }

                } else {
                    shouldReload = true
                }
            }

            is CommentEvent -> {
                getView()?.let {
                    // Only a post already on screen is fetched again and replaced; a failed fetch
                    // gives null and changes nothing.
                    if (it.hasPost(event.postId)) {
                        reloadPost(event.postId) { post ->
                            post?.let { getView()?.updatePost(post) }
                        }
                    }
                }
            }

            else -> Unit
        }
    }
    //endregion

    //region Public Member
    fun onCreateOptionMenu(menu: Menu): MenuItem? {
        // Returns the last item added, or null when the book or its context has not loaded yet; i
        // sets the order. For example, an owned PETBOOK gets show-user, edit, missing guide,
        // create missing board, delete, share and QR code at orders 0 to 6.
        var item: MenuItem? = null
        book?.let { book ->
            bookContext?.let {
                var i = 0

                // Tag books get no entry for the owner's page.
                if (book.type != BookType.TAG) {
                    item = menu.add(0, R.id.book_action_show_user, i++, R.string.book_action_show_user)
                }

                if (book.isMine) {
                    item = menu.add(0, R.id.book_action_edit_profile, i++, R.string.book_action_edit_profile)

                    // Owners of pet books, whether living, missing or memorial, get the missing
                    // guide; only living pet books can start a missing board.
                    if (bookContext == BookContext.PETBOOK || bookContext == BookContext.MISSING_PETBOOK || bookContext == BookContext.MEMORIAL_PETBOOK) {
                        item = menu.add(0, R.id.book_action_missing_guide, i++, R.string.book_action_missing_guide)
                    }

                    if (bookContext == BookContext.PETBOOK) {
                        item = menu.add(0, R.id.book_action_create_missing_board, i++, R.string.book_action_create_missing_board)
                    }

                    if (bookContext == BookContext.MEMORIAL_PETBOOK) {
                        item = menu.add(0, R.id.book_action_revert_memorial_book, i++, R.string.book_action_revert_memorial_book)
                    }

                    if (bookContext == BookContext.NOTEBOOK
                            || bookContext == BookContext.PETBOOK
                            || bookContext == BookContext.MEMORIAL_PETBOOK) {
                        item = menu.add(0, R.id.book_action_delete, i++, R.string.book_action_delete)
                    }
                }

                // Share and QR code are added for every loaded book, whoever owns it.
                item = menu.add(0, R.id.book_action_share, i++, R.string.book_action_share)

                item = menu.add(0, R.id.book_action_qr_code, i++, R.string.book_action_qr_code)
            }
        }
        return item
    }

    fun onPaintOptionMenu(): Int{
        // Menu icon tint follows the pet or non-pet book type, like the toolbar tint.
        return controlTintColorForType()
    }

    fun onSelectGridViewMode() {
        // The view is told only when the mode actually changes; repeated taps do nothing.
        if (selectedViewMode != VIEWMODE_GRID) {
            selectedViewMode = VIEWMODE_GRID
            getView()?.changeViewMode(selectedViewMode)
        }
    }

    fun onSelectListViewMode() {
        if (selectedViewMode != VIEWMODE_LIST) {
            selectedViewMode = VIEWMODE_LIST
            getView()?.changeViewMode(selectedViewMode)
        }
    }

    fun onUserTapped() {
        // Does nothing while the book or its owner is unknown.
        book?.let {
            it.user?.let { user ->
                getView()?.let {
                    it.startActivity(
                            Intent(it, UserActivity::class.java)
                                    .putExtra(UserActivity.EXTRA_USER_ID, user.id)
                    )
                }
            }
        }
    }

    fun onFollowersTapped() = getView()?.showFollowers(bookId)

    /**
     * Returns true only when a follow or unfollow request was sent. It returns false while one is
     * still running, or when sign-in is needed; in that case the choice is stored and the sign-in
     * popup opens in its entrance step.
     */
    fun onFollowAction(follow: Boolean): Boolean {
        if (isRunningFollowAction) {
            return false

        } else if (!accountRepository.isSignIn) {
            pendingFollow = follow
            getView()?.startActivityForResult(
                    Intent(getView(), AccountNavigationPopupActivity::class.java)
                            .putExtra(AccountNavigationPopupActivity.EXTRA_STEP, AccountNavigationView.Step.ENTRANCE.ordinal)
                            .putExtra(AccountNavigationPopupActivity.EXTRA_REASON, strings.loadString(R.string.signup_reason_follow)),
                    BookPresenter.REQUEST_SIGNIN_FOR_FOLLOW)
            return false

        } else if (follow) {
            follow(bookId)
            return true

        } else {
            unfollow(bookId)
            return true
        }
    }

    fun onMissingTapped() = getView()?.showMissingBoard(bookId)

    /**
     * book!! needs a loaded book; onCreateOptionMenu adds the edit entry only after book is set.
     */
    fun onBookEditAction() {
        getView()?.let {
            it.startActivityForResult(
                    Intent(it, BookEditActivity::class.java)
                            .putExtra(BookEditActivity.EXTRA_EDITING_BOOK, Parcels.wrap(EditingBook.instance(book!!))),
                    REQUEST_BOOK_EDIT
            )
        }
    }

    fun onCreateMissingBoardAction() {
        getView()?.let {
            it.startActivity(
                    Intent(it, MissingBoardComposeActivity::class.java)
                            .putExtra(MissingBoardComposeActivity.EXTRA_SOURCE_EDITING_BOOK, Parcels.wrap(EditingBook.instance(book!!)))
            )
        }
    }

    fun onMissingGuideAction() {
        getView()?.let {
            it.startActivity(
                    Intent(it, WebViewActivity::class.java)
                            .putExtra(WebViewActivity.EXTRA_TITLE, strings.loadString(R.string.book_action_missing_guide))
                            .putExtra(WebViewActivity.EXTRA_URL, strings.loadString(R.string.url_missing_guide))
            )
        }
    }

    fun onRevertMemorialBookAction() {
        revertMemorialBook(bookId)
    }

    /**
     * Reloads the book first so the post count is fresh. A count that is neither null nor 0
     * refuses deletion with a long toast; for example, postsCount 3 shows
     * error_delete_book_condition and clears isDeletingBook. A null or zero count goes on to
     * deleteBook.
     */
    fun onDeleteBookAction() {
        // Always clears isDeletingBook; a toast is shown only when an error resource is given.
        fun postProc(errorResId: Int?, longToast: Boolean = false) {
            isDeletingBook = false
            errorResId?.let {
                if (longToast) {
                    getView()?.let { it.longToast(errorResId) }

                } else {
                    getView()?.let { it.toast(errorResId) }
                }
            }
        }

        // While the flag is set, repeat taps are ignored and canBack returns false.
        if (!isDeletingBook) {
            isDeletingBook = true
            getView()?.let { it.progress(true) }

            // Reload the book first so the post count check uses fresh data
            loadBook { succeed ->
                getView()?.let { it.progress(false) }

                if (succeed) {
                    // Reads the field just replaced by the reload, not a value captured earlier.
                    book.let { book ->
                        if (book == null) {
                            postProc(R.string.error_get_book, false)

                        } else {
                            if (book.postsCount != null && book.postsCount != 0L) {
                                postProc(R.string.error_delete_book_condition, true)

                            } else {
                                // deleteBook shows its own toast and closes the screen on success,
                                // so this callback only clears the busy flag.
                                deleteBook(bookId) {
                                    postProc(null, false)
                                }
                            }
                        }
                    }

                } else {
                    postProc(R.string.error_delete_book, false)
                }
            }
        }
    }

    fun onShareBook() {
        // Nothing is shown when BookInteractor.getShareURL returns null for this book.
        book?.let { book ->
            BookInteractor.getShareURL(book)?.let {
                getView()?.showShareMenu(it)
            }
        }
    }

    fun onGenerateQRCode() {
        book?.let { book ->
            BookInteractor.getShareURL(book)?.let {
                getView()?.showQRCode(url = it, book = book)
            }
        }
    }

    fun onReceiveResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK is handled; a cancelled sign-in leaves pendingFollow to be overwritten by
        // the next follow tap.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_BOOK_EDIT -> {
                    getView()?.let {
                        // PET books get the pet book message; every other type gets the notebook
                        // message.
                        val message = strings.loadString(
                                if (book!!.type == BookType.PET) R.string.success_edit_petbook else R.string.success_edit_notebook
                        )
                        it.showFeedBack(message)
                    }
                }

                REQUEST_SIGNIN_FOR_FOLLOW -> {
                    // Replays the stored choice through onFollowAction, which checks sign-in and
                    // the busy flag again.
                    onFollowAction(pendingFollow!!)
                    pendingFollow = null
                }
            }
        }
    }
    //endregion

    //region Private Member
    private fun initializeView() {
        // The safe cast yields null only for a missing view, so this returns when the activity is
        // gone.
        getView() as? BookActivity ?: return

        getView()?.let { view ->
            view.setToolbarTint(
                    toolbarTintColorForType()
            )
            view.setUpIndicator(
                    upIndicatorForType()
            )
            view.updateMenu()
        }
    }

    /**
     * PET books use the pet cover color; every other type, or a null type, uses orange.
     */
    private fun toolbarTintColorForType() =
            if (bookType == BookType.PET)
                ContextCompat.getColor(RaltetroApp.context, R.color.bookCoverPet)
            else
                ContextCompat.getColor(RaltetroApp.context, R.color.orange)

    private fun controlTintColorForType() =
            if (bookType == BookType.PET)
                ContextCompat.getColor(RaltetroApp.context, R.color.bookControlPet)
            else
                ContextCompat.getColor(RaltetroApp.context, R.color.bookControl)

    private fun upIndicatorForType() =
            if (bookType == BookType.PET)
                R.drawable.raltetro_book_back1
            else
                R.drawable.raltetro_book_back2

    /**
     * Called after book has been set in the load handler; it throws IllegalStateException for any
     * other book type, or for a pet whose classification is neither cat nor dog.
     */
    private fun placeholderCoverImageForType() =
            when (bookType) {
                BookType.NOTEBOOK -> R.drawable.raltetro_book_cover_notebook
                BookType.TAG -> R.drawable.raltetro_book_cover_tagbook
                BookType.PET -> {
                    when (book?.classification?.name) {
                        ClassificationKind.CAT -> R.drawable.raltetro_book_cover_cat
                        ClassificationKind.DOG -> R.drawable.raltetro_book_cover_dog
                        else -> throw IllegalStateException("undefined kind")
                    }
                }
                else -> throw IllegalStateException("undefined book type")
            }

    //region M <-> P Communication
    private fun loadBook(callback: ((Boolean) -> Unit)? = null) {
        // Copies the list before clearing it, so a callback that starts another load adds to a
        // fresh list instead of the one being iterated.
        fun postProc(succeed: Boolean) {
            isLoadingBook = false
            val waiting = pendingBookCallbacks.toList()
            pendingBookCallbacks.clear()
            waiting.forEach { it(succeed) }
        }

        // A call made while another load is in flight starts no new request. Its callback waits
        // and is invoked with the result of the load in flight.
        callback?.let { pendingBookCallbacks.add(it) }
        // A load already running starts no second request; the callback added above waits for the
        // running load.
        if (!isLoadingBook) {
            fun handler(book: Book, posts: List<Post>) {
                this.book = book
                this.bookContext = BookContext.from(book)

                getView()?.let {
                    // A missing cover URL falls back to the placeholder for the type.
                    book.coverUrl?.apply { it.setCoverImage(this) } ?: run { it.setCoverImage(placeholderCoverImageForType()) }
                    // The second argument is false only when the view's book type is TAG.
                    book.iconUrl?.apply { it.setIconImage(this, it.bookType != BookType.TAG) }

                    book.user?.let { user ->
                        user.name?.apply {
                            // The title is set only when the owner and the owner's name are both
                            // known.
                            it.title = strings.loadString(R.string.book_title_format, this)
                        }
                    }

                    // Clears the view before setting the new book and first page; the list counts
                    // as ended when that page is empty.
                    it.reset()
                    it.setBook(book)
                    it.setItems(posts)
                    it.setIsEnded(posts.isEmpty())
                    it.updateMenu()

                    it.reload()
                }

                // Visiting a tag book adds its name to the stored tag history.
                if (bookType == BookType.TAG) {
                    book.name?.apply { RaltetroPref.putTagHistory(tag = this) }
                }


                postProc(true)
            }

            fun errorHandler(error: RaltetroError) {
                getView()?.let {
                    it.showError(strings.loadString(R.string.error_get_book))
                }
                postProc(false)
            }

            // Set before the request so calls made meanwhile join pendingBookCallbacks.
            isLoadingBook = true

            // An identifier with a type loads by identifier. Without an identifier, a tag loads
            // the tag book, otherwise bookId and bookType are used.
            bookIdentifier.let { identifier ->
                if (identifier == null) {
                    bookTag.let { tag ->
                        if (tag == null) {
                            interactor.loadBook(bookId, bookType, { book, posts -> handler(book, posts) }, { error -> errorHandler(error) })

                        } else {
                            interactor.loadTagBook(tag, { book, posts -> handler(book, posts) }, { error -> errorHandler(error) })
                        }
                    }

                } else {
                    bookType?.let { bookType ->
                        interactor.loadBook(identifier, bookType, { book, posts -> handler(book, posts) }, { error -> errorHandler(error) })
                    }
                }
            }
        }
    }

    /**
     * from null replaces the list and any other value appends to it; an empty page marks the end.
     * A call made while one is running is dropped, and its callback is never called.
     */
    private fun loadBookPosts(from: Long? = null, callback: ((Boolean) -> Unit)? = null) {
        fun postProc(succeed: Boolean) {
            isLoadingPosts = false
            callback?.invoke(succeed)
        }

        if (!isLoadingPosts) {
            isLoadingPosts = true

            interactor.loadBookPosts(bookId, from, { posts ->
                getView()?.let {
                    if (from == null) {
                        it.setItems(posts)

                    } else {
                        it.addItems(posts)
                    }

                    it.setIsEnded(ended = posts.size == 0)
                    it.reload()
                }
                postProc(true)

            }, { error ->
                getView()?.let {
                    it.showError(strings.loadString(R.string.error_get_book))
                }
                postProc(false)
            }
            )
        }
    }

    private fun reloadPost(postId: Long, callback: ((Post?) -> Unit)? = null) {
        // A failed fetch reaches the callback as null, the same as a missing callback result.
        PostInteractor().getPost(postId, { callback?.invoke(it) }, { callback?.invoke(null) })
    }

    // Pages through the search results until a book whose name matches the tag is found
    private fun searchTagBook(page: Long = 1, callback: (Boolean) -> Unit) {
        // Both values must be set; viewCreated only starts a search when bookTag is non-null.
        val kind = bookType!!
        val tag = bookTag!!

        searchInteractor.searchBooks(
            type = kind,
            query = tag,
            page = page,
            onSuccess = { books ->
                if (books.isNotEmpty()) {
                    // Takes the first book whose name equals the tag exactly. If page 1 holds only
                    // "cats" for the tag "cat", page 2 is requested, and an empty page ends the
                    // search with an error and false.
                    bookId = books.firstOrNull { it.name == tag }?.id ?: 0
                    if (bookId != 0L) {
                        callback(true)

                    } else {
                        searchTagBook(page + 1, callback)
                    }

                } else {
                    getView()?.let { it.showError(strings.loadString(R.string.error_get_book)) }
                    callback(false)
                }
            },
            onFailure = {
                getView()?.let { it.showError(strings.loadString(R.string.error_get_book)) }
                callback(false)
            }
        )
    }

    private fun follow(bookId: Long) {
        // A failure shows the error's own message when it has one, otherwise the generic text,
        // then redraws the view; the busy flag is cleared either way.
        fun postProc(succeed: Boolean, error: RaltetroError? = null) {
            getView()?.let {
                it.showFeedBack(
                        if (succeed)
                            strings.loadString(R.string.success_follow_book)
                        else
                            error?.message ?: strings.loadString(R.string.error_follow_book)
                )
            }

            isRunningFollowAction = false
            if (!succeed) getView()?.reload()
        }

        // Second guard beside the one in onFollowAction, so a direct call also cannot overlap a
        // running request.
        if (!isRunningFollowAction) {
            isRunningFollowAction = true
            interactor.follow(bookId, { postProc(true) }, { postProc(false, it) })
        }
    }

    private fun unfollow(bookId: Long) {
        // Unlike follow, a failure always shows the generic text, then redraws the view.
        fun postProc(succeed: Boolean) {
            getView()?.let {
                it.showFeedBack(
                        strings.loadString(if (succeed) R.string.success_unfollow_book else R.string.error_unfollow_book)
                )
            }

            isRunningFollowAction = false
            if (!succeed) getView()?.reload()
        }

        if (!isRunningFollowAction) {
            isRunningFollowAction = true
            interactor.unfollow(bookId, { postProc(true) }, { postProc(false) })
        }
    }

    private fun revertMemorialBook(bookId: Long) {
        // Results go out as app-wide toasts; a successful revert reloads the book so the menu and
        // context update.
        fun postProc(succeed: Boolean) {
            getView()?.let { it.progress(false) }

            if (succeed) {
                RaltetroApp.toast(R.string.success_revert_memorial)
                loadBook()
            } else {
                RaltetroApp.toast(R.string.error_revert_memorial)
            }
        }

        getView()?.let { it.progress(true) }
        BookEditInteractor().revertMemorialBookToAlived(bookId, { postProc(true) }, { postProc(false) })
    }

    /**
     * The callback runs before the toast and before the screen is closed, so a caller sees the
     * result while the view is still there.
     */
    internal fun deleteBook(bookId: Long, callback: ((Boolean) -> Unit)? = null) {
        fun postProc(succeed: Boolean) {
            getView()?.let { it.progress(false) }

            callback?.invoke(succeed)

            if (succeed) {
                RaltetroApp.toast(R.string.success_delete_book)
                getView()?.finish()

            } else {
                RaltetroApp.toast(R.string.error_delete_book)
            }
        }

        getView()?.let { it.progress(true) }
        interactor.deleteBook(bookId, { postProc(true) }, { postProc(false) })
    }

    private fun extractPost(postId: Long) {
        getView()?.let { view ->
            val posts = view.posts.filter { it.postId != postId }
            view.setItems(posts)
            view.setIsEnded(ended = posts.size == 0)
            view.reload()
        }
    }
    //endregion

    //endregion
}
