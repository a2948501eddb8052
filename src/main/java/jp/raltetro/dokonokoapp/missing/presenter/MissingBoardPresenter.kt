/*
 * Drives the board screen for a missing book: it loads the board and its book for `bookId`, then
 * the board's messages, and binds both to a fragment held only weakly. Text, location and image
 * messages are gathered by starting child activities whose results come back through
 * `handleActivityResult`; images also pass a storage permission check, a picker and a crop screen
 * before upload. `_missingId` is set only by a successful load, and every message fetch or post is
 * skipped until then. The `requesting` flag serializes sends and board deletion and also gates
 * back navigation. `viewCreated` must run first, since it sets the view reference and the
 * permission resolver.
 */
package jp.raltetro.dokonokoapp.missing.presenter

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import com.google.android.gms.maps.model.LatLng
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.model.EditingBook
import jp.raltetro.dokonokoapp.book.view.BookEditActivity
import jp.raltetro.dokonokoapp.map.view.LocationPickerActivity
import jp.raltetro.dokonokoapp.missing.domain.MissingBoardInteractor
import jp.raltetro.dokonokoapp.missing.model.EditingMissingInfo
import jp.raltetro.dokonokoapp.missing.model.MissingBoardModel
import jp.raltetro.dokonokoapp.missing.view.MissingBoardFragment
import jp.raltetro.dokonokoapp.missing.view.MissingCommentComposeActivity
import jp.raltetro.dokonokoapp.missing.view.MissingInfoEditActivity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.MissingMessage
import jp.raltetro.dokonokoapp.model.permission.RaltetroPermissionResolver
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.photo.model.MediaUri
import jp.raltetro.dokonokoapp.photo.model.PhotoFileStore
import jp.raltetro.dokonokoapp.photo.model.PhotoSize
import jp.raltetro.dokonokoapp.photo.view.PhotoCropActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import org.parceler.Parcels
import java.io.File
import java.lang.ref.WeakReference

class MissingBoardPresenter(val bookId: Long)
    : PresenterLifecycle<MissingBoardFragment> {
    //MARK: Private fields
    private val interactor: MissingBoardInteractor = MissingBoardInteractor()
    private var _missingId: Long? = null
    /**
     * Every UI call goes through `view`, which returns null once the fragment is collected or
     * before `viewCreated`, so network callbacks that arrive late skip their UI work instead of
     * keeping the fragment alive.
     */
    private var ref: WeakReference<MissingBoardFragment>? = null
    /**
     * `missingData` and `missingBook` are cached by the last successful load and seed the info and
     * book edit screens.
     */
    private var missingData: MissingBoardModel? = null
    private var missingBook: Book? = null
    private var permissionResolver: RaltetroPermissionResolver? = null

    //MARK: Private static fields
    companion object {
        /**
         * These request codes are how `handleActivityResult` tells the child screens' results
         * apart; the storage code is handed to the permission resolver and routed back through
         * `handlePermissionResult`.
         */
        private val REQUEST_COMMENT_INPUT: Int = 1000
        private val REQUEST_LOCATION_PICKER: Int = 2000
        private val REQUEST_IMAGE_PICKER: Int = 3000
        private val REQUEST_IMAGE_CROP: Int = 3001
        private val REQUEST_PERMISSION_STORAGE = 10000
    }

    //MARK: Internal fields
    internal val strings: Resource = Resource
    /**
     * True from the start of a message post or board deletion until its success or failure
     * callback, so a second send or delete tapped meanwhile is silently dropped.
     */
    private var requesting: Boolean = false

    val view: MissingBoardFragment?
        get() {
            return ref?.get()
        }

    //MARK: PresenterLifecycle implementation
    override fun viewCreated(v: MissingBoardFragment) {
        ref = WeakReference(v)

        // The resolver is bound to the fragment's activity, so permission results must be
        // forwarded via `handlePermissionResult` for the picker callback to fire.
        permissionResolver = RaltetroPermissionResolver.storagePermissionResolver(v.activity, REQUEST_PERMISSION_STORAGE)

    }

    /**
     * Loading on every start also refreshes the board after returning from the info or book edit
     * screens.
     */
    override fun viewStarted(v: MissingBoardFragment) {
        //本の詳細情報を読み込み
        loadMissingBoardData()
    }

    override fun viewResumed() { }

    override fun viewPaused() { }

    override fun viewStopped() { }

    //MARK: Internal methods
    fun onSendTextMessageAction() {
        view?.let {
            val intent = Intent(view?.activity, MissingCommentComposeActivity::class.java)
            it.startActivityForResult(intent, REQUEST_COMMENT_INPUT)
        }

    }

    fun onSendImageMessageAction() {
        val action = {
            view?.let {
                //画像取得
                val intentMiddleware: Intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intentMiddleware.type = "image/*"
                it.startActivityForResult(intentMiddleware, REQUEST_IMAGE_PICKER)
            }
        }

        // A missing resolver counts as not granted; when permission is denied, the picker is never
        // opened and nothing is reported.
        if (permissionResolver?.isPermissionGranted() ?: false) {
            action()
        } else {
            permissionResolver?.requestPermission { granted ->
                if (granted)
                    action()
            }
        }

    }

    fun onSendLocationMessageAction() {
        view?.let {
            val intent = Intent(view?.activity, LocationPickerActivity::class.java)
            it.startActivityForResult(intent, REQUEST_LOCATION_PICKER)
        }
    }

    fun onSelectMissingEdit() {
        view?.let {
            val intent = Intent(view?.activity, MissingInfoEditActivity::class.java)
                    .putExtra(MissingInfoEditActivity.EXTRA_MISSING_INFO, Parcels.wrap(EditingMissingInfo.instance(missingData!!)))
            it.startActivity(intent)
        }
    }

    fun onSelectBookEdit() {
        view?.let {
            val intent = Intent(view?.activity, BookEditActivity::class.java)
                    .putExtra(BookEditActivity.EXTRA_EDITING_BOOK, Parcels.wrap(EditingBook.instance(missingBook!!)))
                    .putExtra(BookEditActivity.EXTRA_IS_MISSING, true)
            it.startActivity(intent)
        }
    }

    fun onSelectDeleteBoard() {
        deleteBoard(_missingId!!)
    }

    fun handlePermissionResult(requestCode: Int, result: IntArray) {
        permissionResolver?.handlePermissionsResult(requestCode, result)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than OK, such as a cancelled picker or composer, are ignored for every
        // request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_COMMENT_INPUT) {
                val commentText = data!!.getStringExtra(MissingCommentComposeActivity.RESULT_EXTRA_TEXT)
                postTextMessage(commentText)

            } else if (requestCode == REQUEST_LOCATION_PICKER) {
                val latLng = data!!.getParcelableExtra<LatLng>(LocationPickerActivity.RESULT_EXTRA_LAT_LNG)
                postLocationMessage(latLng.latitude, latLng.longitude)

            } else if (requestCode == REQUEST_IMAGE_PICKER) {
                // Progress stays visible while `MediaUri` resolves the picked URI to a path
                // asynchronously, and it is hidden in the callback before the crop screen opens.
                view?.showProgress(true)

                //画像取得
                val uri = data!!.data
                MediaUri(uri).getPath { path: MediaUri ->
                    view?.showProgress(false)

                    //トリミング画面へ遷移
                    view?.let {
                        val intent = Intent(view?.activity, PhotoCropActivity::class.java)
                                .putExtra(PhotoCropActivity.EXTRA_PHOTO_DOCUMENT, Parcels.wrap(path.toMedia()))
                                .putExtra(PhotoCropActivity.EXTRA_PHOTO_SIZE, Parcels.wrap(PhotoSize.PORTRAIT))
                        it.startActivityForResult(intent, REQUEST_IMAGE_CROP)
                    }
                }


            } else if (requestCode == REQUEST_IMAGE_CROP) {
                // The crop screen returns the cropped file's location as the result URI; its path
                // is turned into a File and uploaded as a JPEG.
                val path = data!!.data!!.path
                postImageMessage(File(path))
            }


        }
    }

    //MARK: Privates

    //本の情報を読み込み
    private fun loadMissingBoardData() {
        view?.showProgress(true)

        // The message list is fetched only after the board load succeeds, because that load is
        // what sets `_missingId`.
        val postProc = { succeed: Boolean ->
            view?.showProgress(false)

            if (succeed) {
                fetchMessages()
            }
        }

        interactor.getMissingBoardData(
                bookId,
                null,
                { missing, book ->
                    //成功
                    _missingId = missing.missingId
                    missingData = missing
                    missingBook = book
                    view?.let {
                        it.bindData(missing)
                        // The options menu depends on whether the board belongs to the current
                        // user.
                        it.updateOptionsMenu(missing.isMine)
                    }
                    postProc(true)
                },
                { error ->
                    //エラーメッセージを表示
                    view?.showFeedback(strings.loadString(R.string.error_get_missings))
                    postProc(false)
                }
        )
    }

    /**
     * Does nothing until a board has loaded; on failure it shows the same message as a failed
     * board load.
     */
    private fun fetchMessages() {
        if (_missingId != null) {
            view?.showProgress(true)

            val postProc = {
                view?.showProgress(false)
            }

            interactor.getMissingMessages(
                    _missingId!!,
                    onSuccess = {
                        view?.bindMessages(it)
                        postProc()
                    },
                    onFailure = { error ->
                        //エラーメッセージを表示
                        view?.showFeedback(strings.loadString(R.string.error_get_missings))
                        postProc()
                    }
            )
        }
    }

    private fun postTextMessage(text: String) {
        if (_missingId != null) {
            postMessageProc { onSuccess, onFailure ->
                interactor.postCommentMessage(_missingId!!, text, onSuccess, onFailure)
            }
        }
    }

    private fun postImageMessage(image: File) {
        if (_missingId != null) {
            postMessageProc { onSuccess, onFailure ->
                interactor.postImageMessage(
                        _missingId!!,
                        "image/jpeg",
                        image.readBytes(),
                        onSuccess = { messageId ->
                            onSuccess(messageId)

                            PhotoFileStore.cleanCacheFiles()
                        },
                        onFailure = { error ->
                            onFailure(error)

                            PhotoFileStore.cleanCacheFiles()
                        }
                )
            }
        }
    }

    private fun postLocationMessage(lat: Double, lng: Double) {
        if (_missingId != null) {
            postMessageProc { onSuccess, onFailure ->
                interactor.postLocationMessage(_missingId!!, lat, lng, onSuccess, onFailure)
            }
        }
    }

    /**
     * Wraps a single send: `requestProc` receives the success and failure callbacks and must call
     * exactly one of them, since only they clear `requesting`. For example, if a text post is in
     * flight and a location result arrives, the location post is dropped because `requesting` is
     * still true.
     */
    private fun postMessageProc(requestProc: (((MissingMessage) -> Unit), ((RaltetroError) -> Unit)) -> Unit
    ) {
        if (!requesting) {
            view?.showProgress(true)
            requesting = true

            val postProc = {
                view?.showProgress(false)
                requesting = false
            }

            val successProc = { response: MissingMessage ->
                view?.let {
                    // The returned message is appended to the list rather than refetching all
                    // messages.
                    it.addMessage(response)
                    it.showFeedback(strings.loadString(R.string.success_send_missing_message))
                }
                postProc()
            }

            val failedProc = { error: RaltetroError ->
                view?.showFeedback(strings.loadString(R.string.error_send_missing_message))
                postProc()
            }

            requestProc(successProc, failedProc)
        }
    }

    /**
     * Shares `requesting` with message sends, so a deletion cannot start while a message is being
     * sent, and no send can start while a deletion runs.
     */
    private fun deleteBoard(missingId: Long) {
        if (!requesting) {
            view?.showProgress(true)
            requesting = true

            val postProc = { succeed: Boolean ->
                view?.showProgress(false)
                requesting = false

                if (succeed) {
                    RaltetroApp.toast(R.string.success_delete_missing_board)
                    // On success the host activity is closed, which is why a toast is used instead
                    // of the fragment's feedback view.
                    view?.activity?.finish()
                } else {
                    view?.showFeedback(strings.loadString(R.string.error_delete_missing_board))
                }
            }

            interactor.closeMissing(
                    missingId,
                    onSuccess = {
                        postProc(true)
                    },
                    onFailure = {
                        postProc(false)
                    }
            )
        }
    }

    //MARK: Interfaces
    fun canBack(): Boolean {
        //リクエスト中ではない場合、Backを押させる
        return !requesting
    }
}
