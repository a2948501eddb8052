/*
 * Drives a popup activity where the user composes one of three book kinds (plain, pet or memorial)
 * and, when needed, registers a shelter place first. On view creation it holds the activity
 * weakly, sets up a storage permission resolver and starts loading the signed-in user to learn
 * whether that user still lacks a place. The icon flow runs from a permission check to a gallery
 * pick, then through a crop activity, and ends with the cropped file kept in `icon`. Each create
 * action validates the name, sends the collected fields and icon bytes to `BookComposeInteractor`,
 * and on success clears cached photo files and closes the activity. A shelter registration result
 * saves the place to the user and then re-runs the create action that matches the visible compose
 * view.
 */
package jp.raltetro.dokonokoapp.book.presenter

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.provider.MediaStore
import java.io.File
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.util.toByteArray
import jp.raltetro.dokonokoapp.book.domain.BookComposeInteractor
import jp.raltetro.dokonokoapp.book.view.BookComposePopupActivity
import jp.raltetro.dokonokoapp.book.view.BookComposeView
import jp.raltetro.dokonokoapp.book.view.BookShelterRegistrationActivity
import jp.raltetro.dokonokoapp.book.view.MemorialBookComposeView
import jp.raltetro.dokonokoapp.book.view.PetbookComposeView
import jp.raltetro.dokonokoapp.map.model.Poi
import jp.raltetro.dokonokoapp.map.view.LocationPickerActivity
import jp.raltetro.dokonokoapp.model.ClassificationKind
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.permission.RaltetroPermissionResolver
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.model.validation.Validator
import jp.raltetro.dokonokoapp.photo.model.MediaUri
import jp.raltetro.dokonokoapp.photo.model.PhotoFileStore
import jp.raltetro.dokonokoapp.photo.model.PhotoSize
import jp.raltetro.dokonokoapp.photo.view.PhotoCropActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.user.domain.UserEditInteractor
import jp.raltetro.dokonokoapp.user.domain.UserInteractor
import jp.raltetro.dokonokoapp.user.model.EditingUser
import jp.raltetro.dokonokoapp.view.util.progress

class BookComposePresenter : PresenterLifecycle<BookComposePopupActivity> {

    companion object {
        /**
         * Request codes that let `onReceiveResult` and the permission resolver tell their results
         * apart.
         */
        private val REQUEST_ICON = 200
        private val REQUEST_ICON_CROP = 201
        private val REQUEST_STORAGE_PERMISSION = 10000
        private val REQUEST_SHELTER_REGISTER = 300
    }

    private val accountRepository = RaltetroApp.accountRepository

    private val interactor = BookComposeInteractor()
    private val userInteractor = UserInteractor()

    /**
     * Set only when the loaded user has no place; `registerShelter` dereferences it with `!!`, so
     * a shelter registration relies on a finished load that found no place.
     */
    private var account: User? = null

    /**
     * Held weakly so the presenter does not keep the activity alive; `getView` returns null before
     * `viewCreated` or after the activity is collected, and most calls below then do nothing.
     */
    private var ref: WeakReference<BookComposePopupActivity>? = null
    private fun getView(): BookComposePopupActivity? {
        return ref?.get()
    }

    private var permissionResolver: RaltetroPermissionResolver? = null
    /**
     * Filled from the crop result; every create action calls `icon!!`, so a book can only be
     * created after an icon has been cropped.
     */
    private var icon: File? = null

    private var shelterPoi: Poi? = null

    /**
     * Written asynchronously by `checkShelterRegistrationState`, so it reads false until the user
     * load returns.
     */
    private var _needsRegistrationShelter = false
    val needsRegistrationShelter: Boolean
        get() = _needsRegistrationShelter

    /**
     * Raw kind chosen in `onSelectPetKind`; pet and memorial creation read it with `!!`, so a kind
     * must be selected first.
     */
    private var classification: String? = null

    private val string = Resource

    override
    fun viewCreated(v: BookComposePopupActivity) {
        ref = WeakReference(v)
        // Binds request code 10000 to the storage permission; `onReceivePermissionResult` forwards
        // system results here so pending callbacks fire.
        permissionResolver = RaltetroPermissionResolver.storagePermissionResolver(v, REQUEST_STORAGE_PERMISSION)
        // Starts the asynchronous user load right away; it may close the activity if no signed-in
        // user is found.
        checkShelterRegistrationState()
    }

    override
    fun viewStarted(v: BookComposePopupActivity) {
    }

    override
    fun viewResumed() {
    }

    override
    fun viewPaused() {
    }

    override
    fun viewStopped() {
    }

    fun viewDisposed() {
    }

    fun onReceivePermissionResult(requestCode: Int, results: IntArray) {
        permissionResolver?.handlePermissionsResult(requestCode, results)
    }

    fun onReceiveResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored, so `icon`, `shelterPoi` and the visible view
        // stay as they were.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == REQUEST_ICON) {
            getView()?.progress(true)
            // Resolves the picked content uri to a path asynchronously, with progress shown until
            // the callback runs.
            MediaUri(data!!.data)
                    .getPath {
                        getView()?.progress(false)
                        // Opens the cropper with a circular crop, icon size and PNG output; its
                        // result returns under `REQUEST_ICON_CROP`.
                        getView()?.startActivityForResult(
                                Intent(getView()!!, PhotoCropActivity::class.java)
                                        .putExtra(PhotoCropActivity.EXTRA_PHOTO_DOCUMENT, org.parceler.Parcels.wrap(it.toMedia()))
                                        .putExtra(PhotoCropActivity.EXTRA_CROP_CIRCLE, true)
                                        .putExtra(PhotoCropActivity.EXTRA_PHOTO_SIZE, org.parceler.Parcels.wrap(PhotoSize.ICON))
                                        .putExtra(PhotoCropActivity.EXTRA_FILE_TYPE, PhotoFileStore.FileType.IMAGE_PNG.ordinal),
                                REQUEST_ICON_CROP)
                    }
        } else if (requestCode == REQUEST_ICON_CROP) {
            // The crop result's uri path is used directly as a file; with no data, `icon` becomes
            // null.
            icon = data?.data?.let { File(it.path) }
            getView()?.setIcon(data?.data)
        } else if (requestCode == REQUEST_SHELTER_REGISTER) {
            // The registration activity returns the chosen place as a Parceler-wrapped `Poi`.
            shelterPoi = org.parceler.Parcels.unwrap<Poi>(data?.getParcelableExtra<Parcelable>(LocationPickerActivity.RESULT_EXTRA_POI))
            // After the place is saved, the create action for whichever compose view is on top
            // runs again. On failure nothing further happens here, since `registerShelter` already
            // shows a toast.
            registerShelter { succeed ->
                if (succeed) {
                    getView()?.topView()?.let { view ->
                        when (view) {
                            is BookComposeView -> {
                                onPressCreateBookButton()
                            }
                            is PetbookComposeView -> {
                                onPressCreatePetBookButton()
                            }
                            is MemorialBookComposeView -> {
                                onPressCreateMemorialBookButton()
                            }
                        }
                    }
                }
            }
        }
    }

    fun onPressStartComposePetbookButton() {
        getView()?.showPetbookComposeView()
    }

    fun onPressStartComposeMemorialBookButton() {
        getView()?.showMemorialBookComposeView()
    }

    fun onPressStartComposeBookButton() {
        getView()?.showBookComposeView()
    }

    fun onPressPetKind() {
        getView()?.popupPetKindSelect()
    }

    fun onSelectPetKind(kind: String) {
        // The raw kind is kept for the interactor, while the view shows a localized label.
        classification = kind

        getView()?.setPetKind(
                    when (kind) {
                        ClassificationKind.DOG -> {
                            string.loadString(R.string.pet_kind_dog)
                        }
                        ClassificationKind.CAT -> {
                            string.loadString(R.string.pet_kind_cat)
                        }
                        else -> {
                            // An unrecognized kind clears the label but is still stored in
                            // `classification`.
                            null
                        }
                    })
    }

    fun onPressIconImage() {
        // Wrapped in a lambda so it can run at once when permission is held, or later from the
        // grant callback. A denied request does nothing; the trailing `Unit` fixes the lambda's
        // return type.
        val action = {
            getView()?.let { view ->
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intent.type = "image/*"
                view.startActivityForResult(intent, REQUEST_ICON)
            }

            Unit
        }

        if (permissionResolver?.isPermissionGranted() == true) {
            action()
        } else {
            permissionResolver?.requestPermission { granted ->
                if (granted) {
                    action()
                }
            }
        }
    }

    /**
     * The build continues only when `isValidName` returns true. The error lambda shows a
     * restricted-name message formatted with the field label and the value the validator passes
     * in.
     */
    fun onPressCreateBookButton() {
        // validate
        if (Validator.isValidName(getView()!!.getName()) {
                    getView()?.showError(Resource.loadString(R.string.error_restricted_name, Resource.loadString(R.string.book_edit_name), it))
                }) {
            getView()?.showProgress(true)
            // On success it hides progress, returns RESULT_OK, clears the photo cache and
            // finishes. On failure it keeps the screen open with an error.
            interactor.createBook(getView()?.getName()!!, getView()?.getDescription()!!, icon!!.toByteArray(), {
                getView()?.run {
                    showProgress(false)
                    setResult(Activity.RESULT_OK)
                    PhotoFileStore.cleanCacheFiles()
                    finish()
                }
            }, {
                getView()?.run {
                    showError(string.loadString(R.string.error_create_book))
                    showProgress(false)
                }
            })
        }
    }

    /**
     * Same flow as `onPressCreateBookButton`, but it also sends `classification` and labels the
     * error with the book-name string.
     */
    fun onPressCreatePetBookButton() {
        // validate
        if (Validator.isValidName(getView()!!.getName()) {
                    getView()?.showError(Resource.loadString(R.string.error_restricted_name, Resource.loadString(R.string.book_edit_book_name), it))
                }) {
            getView()?.showProgress(true)
            interactor.createPetBook(getView()?.getName()!!, classification!!, icon!!.toByteArray(), {
                getView()?.run {
                    showProgress(false)
                    setResult(Activity.RESULT_OK)
                    PhotoFileStore.cleanCacheFiles()
                    finish()
                }
            }, {
                getView()?.run {
                    showError(string.loadString(R.string.error_create_book))
                    showProgress(false)
                }
            })
        }
    }

    fun onPressCreateMemorialBookButton() {
        // validate
        if (Validator.isValidName(getView()!!.getName()) {
                    getView()?.showError(Resource.loadString(R.string.error_restricted_name, Resource.loadString(R.string.book_edit_name), it))
                }) {
            getView()?.showProgress(true)
            // Memorial books also send the text from `getWord`, which must be non-null.
            interactor.createMemorialBook(getView()?.getName()!!, classification!!, icon!!.toByteArray(), getView()?.getWord()!!, {
                getView()?.run {
                    showProgress(false)
                    setResult(Activity.RESULT_OK)
                    PhotoFileStore.cleanCacheFiles()
                    finish()
                }
            }, {
                getView()?.run {
                    showError(string.loadString(R.string.error_create_book))
                    showProgress(false)
                }
            })
        }
    }

    fun onPressNext() {
        // The result comes back to `onReceiveResult` under `REQUEST_SHELTER_REGISTER`.
        getView()?.startActivityForResult(Intent(getView(), BookShelterRegistrationActivity::class.java), REQUEST_SHELTER_REGISTER)
    }

    // Loads the signed-in user to find out whether a shelter place still has to be registered
    private fun checkShelterRegistrationState() {
        // Requires both a signed-in state and a loaded user object; otherwise the toast and finish
        // below run.
        if (accountRepository.isSignIn && accountRepository.userAccount?.user != null) {
            accountRepository.userAccount!!.user.id.let {
                userInteractor.loadUserData(it, false, { user, _ ->
                    _needsRegistrationShelter = user.place == null
                    if (_needsRegistrationShelter) {
                        account = user
                    }
                }, {
                    // A failed load also closes the activity, reusing the create-book error text.
                    RaltetroApp.toast(R.string.error_create_book)
                    getView()?.finish()
                })
            }
            // Returns early so the signed-out error path below runs only when the check above
            // fails.
            return
        }
        RaltetroApp.toast(R.string.error_create_book)
        getView()?.finish()
    }

    private fun registerShelter(callback: ((Boolean) -> Unit)? = null) {
        getView()?.showProgress(true)
        val interactor = UserEditInteractor()
        // Copies the loaded account into an editable user and overwrites its place name and
        // coordinates from `shelterPoi`, whose location must be non-null.
        val user = EditingUser.instance(account!!).apply {
            place = shelterPoi!!.name
            latitude = shelterPoi!!.location!!.latitude
            longitude = shelterPoi!!.location!!.longitude
        }
        // Reports true or false to the callback once the edit settles; progress is hidden in both
        // cases.
        interactor.editUser(user, {
            getView()?.showProgress(false)
            callback?.invoke(true)
        }, {
            getView()?.showProgress(false)
            RaltetroApp.toast(R.string.error_create_book)
            callback?.invoke(false)
        })
    }

}
