/*
 * Coordinates the main screen by holding its view weakly, reacting to lifecycle callbacks and
 * EventBus events, and turning user actions, incoming intents, links and QR code contents into
 * calls on MainView. viewCreated registers the presenter with the default EventBus and
 * viewDisposed unregisters it, so events reach it only between those two calls.
 * hasSearchedMissings and hasCheckedNews let missings detection and the news check run once per
 * foreground stretch, and a BACKGROUND app event clears both. Media buttons first go through
 * checkBooksAvailable and then a permission resolver kept in a field, so onPermissionResult can
 * hand the system's answer back to it.
 */
package jp.raltetro.dokonokoapp.root.presenter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.domain.AccountInteractor
import jp.raltetro.dokonokoapp.account.view.AccountNavigationView
import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.book.domain.BookInteractor
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.missing.domain.MissingsDetectInteractor
import jp.raltetro.dokonokoapp.model.permission.RaltetroPermissionResolver
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.news.domain.NewsInteractor
import jp.raltetro.dokonokoapp.photo.model.MediaUri
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.root.model.NavigationItem
import jp.raltetro.dokonokoapp.root.model.TabId
import jp.raltetro.dokonokoapp.root.model.TabSelectionEvent
import jp.raltetro.dokonokoapp.root.view.MainActivity
import jp.raltetro.dokonokoapp.root.view.MainView
import jp.raltetro.dokonokoapp.usecase.home.view.HomeDetailActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast

class MainPresenter: PresenterLifecycle<MainView> {

    companion object {
        /**
         * The camera and gallery requests use different codes because onPermissionResult forwards
         * every result, with its code, to both resolvers.
         */
        private var REQUEST_PERMISSION_CAMERA = 1101

        private var REQUEST_PERMISSION_GALLERY = 1102
    }

    /**
     * The presenter holds the view weakly so it does not keep the view alive. view returns null
     * once the view is collected, which is why view calls go through ?. here.
     */
    private var ref: WeakReference<MainView>? = null

    val view: MainView?
        get() = this.ref?.get()

    private val accountInteractor = AccountInteractor

    private val newsInteractor = NewsInteractor

    private val accountRepository = RaltetroApp.accountRepository

    private val stringRepository = Resource

    private val bookRepository = ServerBook()

    /**
     * Set after any DetectMissingsEvent is handled, found or not. While it is true, viewStarted
     * does not start detection again.
     */
    private var hasSearchedMissings = false

    /**
     * Set only inside the checkNewArrivedNews callback. A check that never calls back leaves it
     * false, so the next viewResumed tries again.
     */
    private var hasCheckedNews = false

    /**
     * Guards checkBooksAvailable against overlapping hasBooks requests. While it is true, new
     * calls return without running their callback, so repeated taps are dropped.
     */
    private var isCheckingBooks = false

    private var selectedMenu: NavigationItem.Data? = null

    /**
     * Stops a second expired-token dialog from stacking while one is open. Only the dialog's OK
     * button or its cancel clears the flag.
     */
    var isShowingUnauthorizedAlert = false

    /**
     * The resolvers are kept in fields rather than locals so onPermissionResult can reach the one
     * that asked. Each button press replaces the resolver stored before it.
     */
    var cameraPermissionResolver: RaltetroPermissionResolver? = null

    var galleryPermissionResolver: RaltetroPermissionResolver? = null

    override fun viewCreated(v: MainView) {
        // The reference is set before registering, so an event handled right after registration
        // can already reach the view.
        this.ref = WeakReference(v)
        EventBus.getDefault().register(this)
    }

    override fun viewStarted(v: MainView) {
        // Users who have not agreed to the terms get the initial view and no missings detection.
        if (!this.accountRepository.isAgreedWithTerms) {
            this.view?.showInitialView()
        } else {
            if (!this.hasSearchedMissings) {
                MissingsDetectInteractor.startDetectingMissings()
            }
        }
    }

    override fun viewResumed() {
        // The token update is requested on every resume, whatever the sign-in or terms state.
        AccountInteractor.requestUpdatingMessagingToken()
        // News is checked only for signed-in users who agreed to the terms, and only until one
        // check has completed since the last background event.
        if (this.accountRepository.isAgreedWithTerms && !this.hasCheckedNews) {
            if (this.accountRepository.isSignIn) {
                this.checkNewArrivedNews()
            }
        }
    }

    override fun viewPaused() {
    }

    override fun viewStopped() {
    }

    /**
     * The owner must call this to balance the register in viewCreated. Otherwise the default
     * EventBus keeps a reference to this presenter.
     */
    fun viewDisposed() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEventMainThread(event: RaltetroApp.AppEvent) {
        // Clearing both flags makes the next viewStarted or viewResumed repeat missings detection
        // and the news check.
        if (event.kind == RaltetroApp.AppEvent.Kind.BACKGROUND) {
            this.hasSearchedMissings = false
            this.hasCheckedNews = false
        }
    }

    @Subscribe
    fun onEventMainThread(event: NewsInteractor.ArrivedNewsEvent) {
        this.view?.markNewArrivedNewsIcon(event.hasNews)
    }

    @Subscribe
    fun onEventMainThread(event: MissingsDetectInteractor.DetectMissingsEvent) {

        // The alert appears only when the event carries an id not yet stored. For example, stored
        // [1, 2] and event [2, 3] shows the alert and stores [1, 2, 3], while event [2] shows
        // nothing.
        if (event.found) {
            val detectedMissings = RaltetroPref.detectedMissings
            if (!detectedMissings.containsAll(event.missingIds)) {
                (this.view as? MainActivity)?.apply {
                    alert(
                        messageResource = R.string.detect_missings_message,
                        titleResource = R.string.detect_missings_title
                    ) {
                        // The negative-slot button opens the missings list. The positive one only
                        // dismisses.
                        negativeButton(R.string.see_detail) {
                            this@apply.showMissings()
                        }
                        positiveButton(R.string.see_later) {it.dismiss()}
                    }.show()
                }
                // The union is stored without duplicates, keeping first-seen order. It is stored
                // even when the view is not a MainActivity and no alert was shown, so those ids
                // will not raise an alert later.
                RaltetroPref.detectedMissings = (detectedMissings + event.missingIds).toSet().toList()
            }
        }

        this.hasSearchedMissings = true
    }

    @Subscribe
    fun onEventMainThread(event: PublicTokenLoader.UnauthorizedEvent) {
        if (!this.isShowingUnauthorizedAlert) {
            // Signed-out users get no dialog. The flag is set before the dialog shows, so events
            // arriving meanwhile are ignored.
            if (this.accountRepository.isSignIn) {
                this.isShowingUnauthorizedAlert = true
                (this.view as? MainActivity)?.apply {
                    alert(
                        R.string.error_expired_token_message,
                        R.string.error_expired_token_title
                    ) {
                        // OK and cancel both sign the user out, so closing the dialog any way ends
                        // the session.
                        positiveButton(R.string.ok) {
                            forceSignout()
                            this@MainPresenter.isShowingUnauthorizedAlert = false
                        }
                        onCancel {
                            forceSignout()
                            this@MainPresenter.isShowingUnauthorizedAlert = false
                        }
                    }.show()
                }
            }
        }
    }

    fun onPermissionResult(requestCode: Int, result: IntArray) {
        // Every result goes to both resolvers whatever its request code. Either resolver is null
        // until its button has been pressed.
        this.cameraPermissionResolver?.handlePermissionsResult(requestCode, result)

        this.galleryPermissionResolver?.handlePermissionsResult(requestCode, result)
    }

    fun onAvailableGoogleApi() {
        AccountInteractor.requestUpdatingMessagingToken()
    }

    /**
     * This uses the view passed in, not the weak reference. ACTION_VIEW intents go to handleURI
     * with their data. Other intents may open the news detail and then select a tab.
     */
    fun handleIntent(view: MainView, intent: Intent?) {
        intent?.apply {
            if (action == Intent.ACTION_VIEW) {
                data?.apply {
                    this@MainPresenter.handleURI(view, this)
                }
            } else {
                // The news detail opens only for signed-in users and only when the view is an
                // Activity.
                if (getBooleanExtra(MainActivity.EXTRA_FROM_NOTIFICATION, false)) {
                    // open news view
                    if (accountInteractor.hasSignin) {
                        (view as? Activity)?.let { activity ->
                            activity.startActivity(
                                Intent(activity, HomeDetailActivity::class.java)
                                    .putExtra(
                                        HomeDetailActivity.EXTRA_CONTENT,
                                        HomeDetailActivity.CONTENT_NEWS)
                            )
                        }
                    }
                }

                // The default -1 is outside the indices, so intents without the extra leave the
                // tab unchanged. The five TabIds accept 0 to 4.
                val selectTabIndex = getIntExtra(
                    MainActivity.EXTRA_SELECT_TAB,
                    -1
                )
                if (TabId.values().indices.contains(selectTabIndex)) {
                    // show target View
                    view.selectTab(TabId.values()[selectTabIndex])
                }
            }
        }
    }

    /**
     * position must be a TabId ordinal (0 to 4). Other values throw when TabId.values() is
     * indexed.
     */
    fun tabSelected(position: Int) {
        this.view?.setTitle(
            this.stringRepository.loadString(
                when (TabId.values()[position]) {
                    TabId.HOME -> R.string.root_navigation_title_home

                    TabId.AREA -> R.string.root_navigation_title_area

                    TabId.TIMELINE -> R.string.root_navigation_title_timeline

                    TabId.TODAY -> R.string.root_navigation_title_today

                    TabId.ALLPOSTS -> R.string.root_navigation_title_all_posts
                }
            )
        )

        // The tab event is posted even when the view is gone and no title was set.
        EventBus.getDefault().post(TabSelectionEvent(TabId.values()[position]))
    }

    fun navigationHeaderTapped() {

    }

    fun viewPoppedFromBackStack() {
        // Nothing happens while no menu is selected.
        this.selectedMenu?.apply {
            this@MainPresenter.view?.setTitle(this.getTitle())
        }
    }

    fun cameraPushed() {
        // Signed-out users go to the account entrance step with the photo reason instead of the
        // chooser.
        if (this.accountInteractor.hasSignin) {
            this.view?.showPhotoChooser()
        } else {
            this.view?.showAccountNavigationView(
                AccountNavigationView.Step.ENTRANCE,
                reason = this.stringRepository.loadString(R.string.signup_reason_photo)
            )
        }
    }

    fun qrCodeReaderPushed() {
        // The cast needs the view to be present and to be an Activity, or it throws. This uses the
        // camera-preview resolver, and it replaces any resolver stored by shootPushed.
        this.cameraPermissionResolver = RaltetroPermissionResolver.cameraPreviewPermissionResolver(
            this.view as Activity,
            REQUEST_PERMISSION_CAMERA
        )
        this.cameraPermissionResolver?.apply {
            if (this.isPermissionGranted()) {
                this@MainPresenter.view?.openQRReader()
            } else {
                this.requestPermission { result ->
                    if (result) {
                        this@MainPresenter.view?.openQRReader()
                    } else {
                        (this@MainPresenter.view as? Activity)?.longToast(R.string.error_camera_permission_denied)
                    }
                }
            }
        }
    }

    fun photoGalleryPushed() {
        // The callback gets (has books, failed). After a failure nothing more happens, because
        // checkBooksAvailable already showed a toast. With no books the book compose view opens
        // instead.
        this.checkBooksAvailable { result, error ->
            if (!error) {
                if (result) {
                    this.galleryPermissionResolver = RaltetroPermissionResolver.storagePermissionResolver(
                        this.view as Activity,
                        REQUEST_PERMISSION_GALLERY
                    )

                    this.galleryPermissionResolver?.apply {
                        if (this.isPermissionGranted()) {
                            this@MainPresenter.view?.openPhotoGallery()
                        } else {
                            // A denied storage permission does nothing further here, unlike the
                            // camera paths, which show a toast.
                            this.requestPermission { result ->
                                if (result) {
                                    this@MainPresenter.view?.openPhotoGallery()
                                }
                            }
                        }
                    }
                } else {
                    this.view?.showBookComposeView()
                }
            }
        }
    }

    fun videoGalleryPushed() {
        // Same flow as photoGalleryPushed, ending in the video gallery.
        this.checkBooksAvailable { result, error ->
            if (!error) {
                if (result) {
                    this.galleryPermissionResolver = RaltetroPermissionResolver.storagePermissionResolver(
                        this.view as Activity,
                        REQUEST_PERMISSION_GALLERY
                    )

                    this.galleryPermissionResolver?.apply {
                        if (this.isPermissionGranted()) {
                            this@MainPresenter.view?.openVideoGallery()
                        } else {
                            this.requestPermission { result ->
                                if (result) {
                                    this@MainPresenter.view?.openVideoGallery()
                                }
                            }
                        }
                    }
                } else {
                    this.view?.showBookComposeView()
                }
            }
        }
    }

    fun shootPushed() {
        this.checkBooksAvailable { result, error ->
            if (!error) {
                if (result) {
                    // This stores the plain camera resolver in the same field the QR reader uses,
                    // so the most recent button decides which resolver receives results.
                    this.cameraPermissionResolver = RaltetroPermissionResolver.cameraPermissionResolver(
                        this.view as Activity,
                        REQUEST_PERMISSION_CAMERA
                    )
                    this.cameraPermissionResolver?.apply {
                        if (this.isPermissionGranted()) {
                            this@MainPresenter.view?.openCamera()
                        } else {
                            this.requestPermission { result ->
                                if (result) {
                                    this@MainPresenter.view?.openCamera()
                                } else {
                                    (this@MainPresenter.view as? Activity)?.longToast(R.string.error_camera_permission_denied)
                                }
                            }
                        }
                    }
                } else {
                    this.view?.showBookComposeView()
                }
            }
        }
    }

    fun photoSelected(mediaUri: MediaUri) {
        // The return value of getPathSync is discarded. Only the uri from toMedia decides between
        // the error toast and the next view.
        mediaUri.getPathSync()
        val media = mediaUri.toMedia()
        if (media.uri == null) {
            (this.view as? Activity)?.toast(R.string.error_get_photo)
        } else {
            this.view?.showPhotoCropView(media)
        }
    }

    fun videoSelected(mediaUri: MediaUri) {
        mediaUri.getPathSync()
        val media = mediaUri.toMedia()
        if (media.uri == null) {
            (this.view as? Activity)?.toast(R.string.error_get_video)
        } else {
            this.view?.showVideoEditView(media.uri!!, true)
        }
    }

    fun qrCodeDetected(content: String) {
        // Any text starting with "http", https included, counts as a link. Links to the app's own
        // url_host go to handleURI. Other links get a confirm dialog, and everything else gets an
        // error toast.
        if (content.startsWith("http")) {
            val uri = Uri.parse(content)
            if (uri.host == this.stringRepository.loadString(R.string.url_host)) {
                this.view?.apply {
                    this@MainPresenter.handleURI(this, uri)
                }
                return
            }

            (this.view as? MainActivity)?.apply {
                alert(
                    content,
                    this@MainPresenter.stringRepository.loadString(R.string.qrcode_result)
                ) {
                    // The negative-slot "open" button hands the link to any app that handles
                    // ACTION_VIEW. The cancel button only closes the dialog.
                    negativeButton(R.string.open) {
                        this@apply.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                uri
                            )
                        )
                    }
                    positiveButton(R.string.cancel) {  }
                }.show()
            }
        } else {
            RaltetroApp.toast(R.string.error_qrcode_open)
        }
    }

    private fun handleURI(view: MainView, uri: Uri) {
        when (uri.scheme) {
            "raltetro" -> {
                // A missing host ends handling with no view change.
                when (uri.host ?: return) {
                    "posts" -> {
                        // For a URI with no path, lastPathSegment is null and is passed on as
                        // null.
                        val uuid = uri.lastPathSegment
                        view.showPostWithUuid(uuid)
                    }
                    "b" -> {
                        uri.pathSegments?.apply {
                            if (this.size >= 2) {
                                // A book type segment that BookInteractor does not map returns
                                // silently.
                                val type = BookInteractor.getBookTypeForURLSegment(this[0]) ?: return
                                val identifier = this[1]
                                view.showBookWithIdentifier(identifier, type)
                            }
                        }
                    }
                }
            }

            "http", "https" -> {
                uri.pathSegments?.apply {
                    // An empty path becomes "", which matches no route.
                    when(this.firstOrNull() ?: "") {
                        "posts" -> {
                            val uuid = uri.lastPathSegment
                            view.showPostWithUuid(uuid)
                        }
                        "b" -> {
                            if (this.size >= 3) {
                                val type = BookInteractor.getBookTypeForURLSegment(this[1]) ?: return
                                val identifier = this[2]
                                view.showBookWithIdentifier(identifier, type)
                            }
                        }
                        "password_resets" -> {
                            // token is null when the query lacks it. Home is shown first so the
                            // password change view opens on top of it.
                            val token = uri.getQueryParameter("token")
                            view.showHomeView()
                            view.showPasswordChangeView(token)
                        }
                    }
                }
            }
        }
    }

    private fun checkNewArrivedNews() {
        // hasCheckedNews is set only when the callback runs, whatever its outcome.
        this.newsInteractor.checkNewArrivedNews {
            this.hasCheckedNews = true
        }
    }

    /**
     * This is public because the expired-token dialog callbacks call it. It logs out and then
     * returns to the initial view.
     */
    fun forceSignout() {
        this.accountInteractor.logout()
        this.view?.showInitialView()
    }

    /**
     * The callback receives (true, false) when books exist, (false, false) when none exist, and
     * (false, true) after an error, which also shows a toast. Calls made while a check is pending
     * are dropped.
     */
    private fun checkBooksAvailable(callback: ((Boolean, Boolean) -> Unit)) {
        if (!this.isCheckingBooks) {
            this.isCheckingBooks = true
            this.accountInteractor.hasBooks { result, error ->
                if (error != null) {
                    (this@MainPresenter.view as? Activity)?.toast(R.string.error_get_book)
                    callback(false, true)
                } else {
                    if (result) {
                        callback(true, false)
                    } else {
                        callback(false, false)
                    }
                }
                // The flag is cleared only after the callback returns, so a button press made from
                // inside the callback would still be dropped.
                this@MainPresenter.isCheckingBooks = false
            }
        }

    }
}
