/*
 * Drives a screen that either composes a new post or edits an existing one, holding the activity
 * only weakly and calling back into it through the nullable view property. viewCreated must run
 * first: it stores the view reference, builds the Facebook helper and copies the post being
 * edited, and viewStarted then loads the user's books. User actions change shared state (selected
 * books, location, share flags), and onPressPostButton or onPressEditDone send that state through
 * PostComposeInteractor. The requesting flag is set while a create or edit call is in flight; it
 * blocks a second submit and is what canBack reports.
 */
package jp.raltetro.dokonokoapp.post.presenter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import com.google.android.gms.maps.model.LatLng
import java.io.File
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.model.UserAccountData
import jp.raltetro.dokonokoapp.api.util.toByteArray
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.map.view.LocationPickerActivity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.model.validation.Validator
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractive
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractiveObject
import jp.raltetro.dokonokoapp.module.net.HttpError
import jp.raltetro.dokonokoapp.module.thread.DefaultDispatch
import jp.raltetro.dokonokoapp.module.twitter.TwitterAuthorizer
import jp.raltetro.dokonokoapp.photo.model.PhotoFileStore
import jp.raltetro.dokonokoapp.post.domain.PostComposeInteractor
import jp.raltetro.dokonokoapp.post.model.EditingPost
import jp.raltetro.dokonokoapp.post.view.PostComposeActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.root.view.MainActivity
import jp.raltetro.dokonokoapp.view.util.detectHashTags
import jp.raltetro.dokonokoapp.view.util.progress
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast
import org.parceler.Parcels

class PostComposePresenter : PresenterLifecycle<PostComposeActivity> {
    companion object {
        private var REQUEST_LOCATION = 9999
    }

    /**
     * Weak so the presenter does not keep the activity alive; the view getter returns null once it
     * is collected, which is why every view call uses a safe call.
     */
    private var ref: WeakReference<PostComposeActivity>? = null
    private val view: PostComposeActivity?
        get() = ref?.get()

    /**
     * A non-null editingSource means an existing post is being edited; null means a new post.
     */
    private val isEditingMode get() = editingSource != null
    private var editingSource: EditingPost? = null
    /**
     * Mutable copy of editingSource that collects the changes, so the two can be compared when
     * editing is done.
     */
    private var editingDest: EditingPost? = null

    private val composeInteractor = PostComposeInteractor()
    private val account: UserAccountData? = RaltetroApp.accountRepository.userAccount
    private val bookRepository = ServerBook()

    private val strings = Resource
    private var selectedBooks = ArrayList<Book>()
    /**
     * Keeps the edited post's books from being added to selectedBooks more than once, since
     * loadBooks runs on every viewStarted.
     */
    private var editingBooksBound = false
    private var selectedLocality: String? = null
    private var selectedLocation: LatLng? = null
    private var shareToTwitter = false
    private var shareToFacebook = false

    /**
     * True from submit until the interactor's success or failure callback runs.
     */
    private var requesting: Boolean = false

    override fun viewCreated(v: PostComposeActivity) {
        ref = WeakReference(v)

        // Must be created before onClickFacebook or onActivityResult use it; until then those
        // calls on it do nothing.
        facebookInteractor = FacebookInteractiveObject(WeakReference(v))

        this.editingSource = view?.editingPost
        this.editingDest = this.editingSource?.copy()
        view?.setEditingMode(isEditingMode)

        if (isEditingMode) {
            bindEditingPost()
        }
    }

    override fun viewStarted(v: PostComposeActivity) {
        view?.let {
            // Only new posts show the local media file; edited posts get their image URL from
            // bindEditingPost.
            if (!isEditingMode) it.setImage(mediaUri())
        }
        loadBooks()
    }

    override fun viewResumed() {
    }

    override fun viewPaused() {
    }

    override fun viewStopped() {
    }

    fun viewDisposed() {
    }

    // <editor-fold desc="タグ入力・選択">
    fun onTagInput(word: String) {
        composeInteractor.getTagSuggestions(word) {
            view?.setTagSuggestions(it)
        }
    }

    fun onTagSelect(tag: String) {
        val nullSafeView = view ?: return
        nullSafeView.insertTag(tag)
    }
    // </editor-fold>

    // <editor-fold desc="図鑑選択">
    fun onSelectBook(book: Book) {
        // All selected books must share one type. Choosing a selected book again removes it. Pets
        // accumulate, but a notebook replaces the selection, so only one notebook can be chosen.
        // Example: with pet books 1 and 2 selected, choosing notebook 5 shows the error and leaves
        // the selection unchanged. A book of any other type is not added.
        if (selectedBooks.isEmpty() || selectedBooks.first().type == book.type) {
            if (selectedBooks.any { it.id == book.id }) {
                selectedBooks.removeAll { it.id == book.id }
            } else when {
                book.type == BookType.PET -> {
                    selectedBooks.add(book)
                }
                book.type == BookType.NOTEBOOK -> {
                    selectedBooks.clear()
                    selectedBooks.add(book)
                }
            }

            view?.apply {
                updateBooks()
                updatePetBooks()
            }
        } else {
            view?.apply {
                showError(strings.loadString(R.string.error_post_book_select))
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="位置情報">
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A location picker result replaces the location; if data is null, both values become
        // null. Any other request code is passed to both the Facebook and Twitter handlers.
        if (requestCode == REQUEST_LOCATION) {
            selectedLocation = data?.getParcelableExtra(LocationPickerActivity.RESULT_EXTRA_LAT_LNG)
            selectedLocality = data?.getStringExtra(LocationPickerActivity.RESULT_EXTRA_LOCALITY)
            editingDest?.place = selectedLocality
            // The coordinate goes through Float, so it keeps only single precision, the same as
            // the value sent in onPressPostButton.
            editingDest?.latitude = selectedLocation?.latitude?.toFloat()?.toDouble()
            editingDest?.longitude = selectedLocation?.longitude?.toFloat()?.toDouble()

            view?.setLocality(selectedLocality)
            // The last chosen point is saved so the next picker opens centred there (see
            // onPressLocation).
            selectedLocation?.let { lnglat ->
                val l = Location("")
                l?.latitude = lnglat.latitude
                l?.longitude = lnglat.longitude
                RaltetroPref.lastPostLocation = l
            }
        } else {
            // <editor-fold desc="Facebook SDK">
            facebookInteractor?.onActivityResult(requestCode, resultCode, data)
            // </editor-fold>

            // <editor-fold desc="Twitter">
            twitterAuthorizer.onActivityResult(requestCode, resultCode, data)
            // </editor-fold>
        }
    }
    // </editor-fold>

    // <editor-fold desc="SNS連係">
    private var facebookInteractor: FacebookInteractiveObject? = null
    private var facebookAudience = FacebookInteractive.PublishAudience.DEFAULT
    private val twitterAuthorizer = TwitterAuthorizer()
    fun onClickFacebook(selected: Boolean) {
        // True only opens the audience choice; shareToFacebook becomes true later in
        // onSelectFacebookOption. False turns sharing off right away.
        val block = { state: Boolean ->
            if (state) {
                view?.showFacebookShareOption()
            } else {
                shareToFacebook = state
                view?.updateFacebookState(state)
            }
        }

        // Unchecking, or the flag not being true (also when the interactor is null), applies the
        // state directly; otherwise a publish login runs first, and a failed login unchecks the
        // option.
        if (!selected || (facebookInteractor?.hasNotAuthorizadPublishActions != true)) {
            block(selected)
        } else {
            facebookInteractor?.loginFacebook(FacebookInteractive.Permission.PUBLISH) { result, authorized ->
                if (authorized) {
                    block(true)
                } else {
                    view?.apply { toast(R.string.error_facebook_login) }
                    block(false)
                }
            }
        }
    }

    /**
     * Called after the audience choice; this is the only place Facebook sharing is turned on.
     */
    fun onSelectFacebookOption(value: FacebookInteractive.PublishAudience) {
        shareToFacebook = true
        facebookAudience = value

        view?.updateFacebookState(true)
    }

    /**
     * Turning Twitter off also logs out; turning it on needs authorization first if there is none.
     */
    fun onClickTwitter(selected: Boolean) {
        val block = { state: Boolean ->
            if (!state) {
                // Twitter LogOut(Option)
                twitterAuthorizer.logout()
            }

            shareToTwitter = state
            view?.updateTwitterState(state)
        }

        // Progress is shown around authorize and hidden in its callback whatever the outcome.
        if (selected && twitterAuthorizer.hasNotAuthorized) {
            view?.let {
                (it as Activity).progress(true)
            }
            twitterAuthorizer.authorize(view!! as Activity) { authorized ->
                if (authorized) {
                    block(true)
                } else {
                    view?.apply { toast(R.string.error_twitter_login) }
                    block(false)
                }
                view?.let {
                    (it as Activity).progress(false)
                }

            }
        } else {
            block(selected)
        }
    }
    // </editor-fold>

    fun isBookSelected(book: Book) = selectedBooks.any { it.id == book.id }

    // <editor-fold desc="位置情報">
    fun hasLocation() = selectedLocation != null || editingDest?.place != null

    /**
     * Acts as a toggle: with a location it clears it, without one it opens the picker with
     * geocoding on.
     */
    fun onPressLocation() {
        if (hasLocation()) {
            clearLocation()
        } else {
            val intent = Intent(view as Context, LocationPickerActivity::class.java)
                    .putExtra(LocationPickerActivity.EXTRA_GEOCODING, true)
                    .putExtra(LocationPickerActivity.EXTRA_CAPTION, strings.loadString(R.string.post_compose_notice))
            RaltetroPref.lastPostLocation?.let { location ->
                intent.putExtra(LocationPickerActivity.EXTRA_CENTER_LOCATION, Parcels.wrap(location))
            }
            view?.startActivityForResult(intent, REQUEST_LOCATION)
        }
    }
    // </editor-fold>

    fun validate(): Boolean {
        // Only the first message from the length check is kept and shown; no comment text means
        // validation passes.
        var failureMessage: String? = null

        view?.getCommentText()?.let {
            Validator.isValidLength(it, Validator.Target.Comment) {
                if (failureMessage == null) failureMessage = it
            }
        }

        return if (failureMessage != null) {
            view?.showError(failureMessage!!)
            false
        } else {
            true
        }
    }

    /**
     * Needs at least one book and a valid comment, and a request already in flight makes the call
     * return at once.
     */
    fun onPressPostButton() {
        if (requesting) return

        if (selectedBooks.isEmpty()) {
            view?.apply {
                showError(strings.loadString(R.string.error_post_no_book))
            }
        } else if (validate()) {
            view?.apply {
                showProgress(true)
            }

            requesting = true

            // The view is read again inside the background block, so values come from the activity
            // as it is when the block runs.
            DefaultDispatch.async({
                val videoPath = view?.videoPath
                val comment = view?.getCommentText()

                // The image is always sent as JPEG bytes from mediaPath; video fields are set only
                // when a video path exists. Social tokens and the audience are sent only when
                // their share flags are on.
                composeInteractor.createPost(
                        bookIds = selectedBooks.map { it.id },
                        image = File(view?.mediaPath).toByteArray(),
                        imageMimeType = "image/jpeg",
                        video = videoPath?.let { File(it).toByteArray() },
                        videoMimeType = videoPath?.let { "video/mp4" },
                        comment = comment,
                        latitude = selectedLocation?.latitude?.toFloat()?.toDouble(),
                        longitude = selectedLocation?.longitude?.toFloat()?.toDouble(),
                        place = selectedLocality,
                        picturedAt = null,
                        facebookToken = if (shareToFacebook) facebookInteractor?.tokenInfo else null,
                        facebookAudience = if (shareToFacebook) facebookAudience else null,
                        twitterToken = if (shareToTwitter) twitterAuthorizer.authToken else null,
                        onSuccess = {
                            requesting = false

                            view?.apply {
                                showProgress(false)
                                RaltetroApp.toast(R.string.success_post_create)

                                setResult(Activity.RESULT_OK)

                                // The activity decides whether to close or to go to MainActivity.
                                if (shouldFinishOnCompletion) {
                                    finish()
                                } else {
                                    startActivity(Intent(this, MainActivity::class.java))
                                }

                                // Cached photo files are removed only after a successful post
                                // while the view is still present.
                                PhotoFileStore.cleanCacheFiles()
                            }

                            comment?.detectHashTags()?.let {
                                if (it.isNotEmpty()) {
                                    RaltetroPref.putTagHistory(it)
                                }
                            }

                        },
                        onFailure = {
                            requesting = false

                            view?.apply {
                                // A timeout gets its own long toast; other failures show the
                                // generic create error.
                                if (it.code == HttpError.STATUS_CODE_ERROR_TIMEOUT) {
                                    longToast(strings.loadString(R.string.error_timeout_post))
                                } else {
                                    showError(strings.loadString(R.string.error_post_create))
                                }
                                showProgress(false)
                            }
                        }
                )
            }, {})
        }

    }

    private fun mediaUri(): Uri = Uri.fromFile(File(view?.mediaPath))

    /**
     * Only the image, comment and place are bound here; the books are selected later, once
     * loadBooks returns.
     */
    private fun bindEditingPost() {
        editingSource?.let { ep ->
            view?.apply {
                setImageURL(ep.imageUrl)
                setCommentText(ep.comment)
                setLocality(ep.place)
            }
        }
    }

    /**
     * Keeps the loaded books whose ids are in the edited post, in the sorted order from loadBooks.
     */
    private fun bindEditingSelectedBooks(books: List<Book>): Boolean =
            selectedBooks.addAll(books.filter {
                editingSource?.bookIds?.contains(it.id) ?: false
            })

    private fun loadBooks() {
        // Books are sorted by id, then split into pet and notebook lists; a failed load is
        // ignored.
        bookRepository.loadUserBooks(account!!.user.id, { books ->
            books.sortedBy { it.id }.let {
                if (isEditingMode && !editingBooksBound) {
                    editingBooksBound = true
                    bindEditingSelectedBooks(it)
                }
                view?.apply {
                    setPetBooks(it.filter { it.type == BookType.PET })
                    setNoteBooks(it.filter { it.type == BookType.NOTEBOOK })
                }
            }
        }, {

        })
    }

    /**
     * Clears both the new selection and the copy's stored place, so hasLocation becomes false.
     */
    private fun clearLocation() {
        selectedLocality = null
        selectedLocation = null
        editingDest?.let {
            it.place = null
            it.latitude = null
            it.longitude = null
        }

        view?.setLocality(null)
    }

    fun canBack(): Boolean = !requesting

    /**
     * Same checks as posting, but sends changes to an existing post instead of creating one.
     */
    fun onPressEditDone() {
        if (requesting) return

        fun performEditing() {
            view?.apply {
                showProgress(true)
            }

            requesting = true

            // Shared end of an edit: it clears progress and requesting, then closes the screen on
            // success or shows an error toast.
            val result = { isSucceed: Boolean ->
                view?.showProgress(false)
                requesting = false

                if (isSucceed) {
                    RaltetroApp.toast(R.string.success_edit_post)
                    view?.finish()
                } else {
                    RaltetroApp.toast(R.string.error_edit_post)
                }
            }

            // The current comment and books are copied into editingDest before comparing, so the
            // comparison reflects what is on screen.
            editingDest?.comment = view?.getCommentText()
            editingDest?.bookIds = selectedBooks.map { it.id }

            // Nothing changed, so it reports success without calling the server.
            if (editingSource!!.isEqual(editingDest!!)) {
                result(true)
            } else {
                // postId is converted with toLong, so an id that is missing or not numeric throws
                // here.
                val postId = editingDest!!.postId!!.toLong()
                composeInteractor.modifyPost(postId, editingDest!!,
                        onSuccess = {

                            editingDest?.comment.let { text ->
                                text?.detectHashTags()?.let {
                                    // Tag history is saved only after the server accepts the
                                    // change.
                                    if (it != null && it.isNotEmpty()) {
                                        RaltetroPref.putTagHistory(it)
                                    }
                                }
                            }

                            result(true)
                        },
                        onFailure = {
                            result(false)
                        })
            }
        }


        if (selectedBooks.isEmpty()) {
            view?.apply {
                showError(strings.loadString(R.string.error_post_no_book))
            }
        } else if (validate()) {
            performEditing()
        }

    }
}
