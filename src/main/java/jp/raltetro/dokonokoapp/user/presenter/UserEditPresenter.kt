/*
 * Drives the user-profile edit screen: it binds the original user to the activity, collects edits
 * into a separate copy, and sends that copy to the interactor on commit. viewCreated must run
 * first, because it stores the weak view reference and builds the storage permission resolver that
 * the avatar flow depends on. Changing the avatar takes several steps: permission check, gallery
 * pick, asynchronous path lookup, then circular crop, whose result path is stored. Picking a place
 * copies the returned point's name and coordinates. The requesting flag, shared by onCommitEdit
 * and canBack, blocks a second submit and the back action while a save is running.
 */
package jp.raltetro.dokonokoapp.user.presenter

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore

import java.lang.ref.WeakReference

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.map.model.Poi
import jp.raltetro.dokonokoapp.map.view.LocationPickerActivity
import jp.raltetro.dokonokoapp.model.permission.RaltetroPermissionResolver
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.model.validation.Validator
import jp.raltetro.dokonokoapp.photo.model.MediaUri
import jp.raltetro.dokonokoapp.photo.model.PhotoFileStore
import jp.raltetro.dokonokoapp.photo.model.PhotoSize
import jp.raltetro.dokonokoapp.photo.view.PhotoCropActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.user.domain.UserEditInteractor
import jp.raltetro.dokonokoapp.user.model.EditingUser
import jp.raltetro.dokonokoapp.user.view.UserEditActivity
import jp.raltetro.dokonokoapp.view.ShelterGuidePopupActivity

import org.parceler.Parcels

class UserEditPresenter(val sourceUser: EditingUser)
    : PresenterLifecycle<UserEditActivity> {
    /**
     * A weak reference keeps the presenter from holding the activity alive. getView returns null
     * before viewCreated or after the activity is collected, and every view call uses ?. so those
     * cases do nothing.
     */
    private var ref: WeakReference<UserEditActivity>? = null
    private fun getView(): UserEditActivity? = ref?.get()

    // Only the identifiers are copied; edited fields are filled in as the user changes them
    private val modifiedUser: EditingUser = EditingUser().apply {
        userId = sourceUser.userId
        accountId = sourceUser.accountId
    }
    private val interactor: UserEditInteractor = UserEditInteractor()
    private val strings: Resource = Resource
    /**
     * Set just before editUser and cleared by postProc on success or failure.
     */
    private var requesting: Boolean = false
    /**
     * Stays null until viewCreated; while null, onEditAvatar and permission results are ignored.
     */
    private var permissionResolver: RaltetroPermissionResolver? = null

    override fun viewCreated(v: UserEditActivity) {
        ref = WeakReference(v)

        permissionResolver = RaltetroPermissionResolver.storagePermissionResolver(
                v, REQUEST_PERMISSION_STORAGE)

        getView()?.bind(sourceUser)
    }

    override fun viewStarted(v: UserEditActivity) {

    }

    override fun viewResumed() {

    }

    override fun viewPaused() {

    }

    override fun viewStopped() {

    }

    fun viewDisposed() {

    }

    fun onEditAvatar() {
        val action: () -> Unit = {
            getView()?.let {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intent.setType("image/*")
                it.startActivityForResult(intent, REQUEST_AVATAR_PICK)
            }
        }

        // When permission is already granted, the picker opens at once. Otherwise it opens only if
        // the request callback reports it granted, and a denial does nothing.
        permissionResolver?.let {
            if (it.isPermissionGranted()) {
                action()
            } else {
                it.requestPermission { granted -> if (granted) action() }
            }
        }
    }

    fun onEditingName(value: String?) {
        modifiedUser.name = value
    }

    fun onEditingIntroduction(value: String?) {
        modifiedUser.introduction = value
    }

    fun onEditPlace() {
        getView()?.apply {
            startActivityForResult(
                Intent(getView(), LocationPickerActivity::class.java)
                    .putExtra(LocationPickerActivity.EXTRA_POI_SOURCE,
                        LocationPickerActivity.PoiSource.SHELTER.ordinal)
                    .putExtra(LocationPickerActivity.EXTRA_CAPTION, strings.loadString(R.string.ark_caption)
                    ), REQUEST_PLACE_PICK
            )
        }
    }

    fun onClickAboutPlace() {
        getView()?.apply {
            startActivity(Intent(getView(), ShelterGuidePopupActivity::class.java))
        }
    }

    fun onReceivePermissionResult(requestCode: Int, result: IntArray) {
        permissionResolver?.handlePermissionsResult(requestCode, result)
    }

    fun onReceiveResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other result code, such as a cancel, is ignored and leaves modifiedUser unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_AVATAR_PICK) {
                getView()?.showProgress(true)
                // The path is resolved through a callback, so a progress indicator covers the
                // wait. The crop screen is then asked for a PNG circle at icon size, and its
                // result returns under REQUEST_AVATAR_CROP.
                MediaUri(data!!.data).getPath {
                    getView()?.showProgress(false)
                    getView()?.startActivityForResult(
                        Intent(getView(), PhotoCropActivity::class.java)
                            .putExtra(PhotoCropActivity.EXTRA_PHOTO_DOCUMENT, Parcels.wrap(it.toMedia()))
                            .putExtra(PhotoCropActivity.EXTRA_FILE_TYPE, PhotoFileStore.FileType.IMAGE_PNG.ordinal)
                            .putExtra(PhotoCropActivity.EXTRA_PHOTO_SIZE, Parcels.wrap(PhotoSize.ICON))
                            .putExtra(PhotoCropActivity.EXTRA_CROP_CIRCLE, true),
                        REQUEST_AVATAR_CROP)
                }
            } else if (requestCode == REQUEST_AVATAR_CROP) {
                // The URI path of the cropped file becomes the avatar path, and update redraws the
                // view from the edited copy.
                modifiedUser.avatarIconPath = data?.data?.path
                getView()?.update(modifiedUser)
            } else if (requestCode == REQUEST_PLACE_PICK) {
                val poi = Parcels.unwrap<Poi>(data?.getParcelableExtra(LocationPickerActivity.RESULT_EXTRA_POI))
                modifiedUser.place = poi.name
                modifiedUser.latitude = poi.location!!.latitude
                modifiedUser.longitude = poi.location!!.longitude
                getView()?.update(modifiedUser)
            }
        }
    }

    fun onCommitEdit() {
        if (!requesting) {
            // Each validator reports failure through its callback. Because of the &&, the length
            // check runs only when the name check passes, so a bad name shows one message.
            if (Validator.isValidName(modifiedUser.name!!, {
                val s = Resource.loadString(R.string.user_edit_name)
                getView()?.showFeedBack(Resource.loadString(R.string.error_restricted_name, s, it)) })
                && Validator.isValidLength(modifiedUser.name!!, Validator.Target.UserName, { getView()?.showFeedBack(it) })) {

                getView()?.showProgress(true)

                // Shared by both outcomes. Cached photo files are deleted only after a successful
                // save.
                val postProc: (Boolean)->Unit = {
                    requesting = false
                    getView()?.showProgress(false)
                    if (it) {
                        PhotoFileStore.cleanCacheFiles()
                    }
                }

                requesting = true
                interactor.editUser(modifiedUser,
                    {
                        postProc(true)
                        getView()?.finish()
                    },
                    {
                        postProc(false)
                        getView()?.showFeedBack(strings.loadString(R.string.error_edit_user))
                    })
            }
        }
    }

    /**
     * Back is allowed only when no save request is in flight.
     */
    fun canBack(): Boolean {
        return !requesting
    }

    companion object {
        /**
         * These codes route activity results in onReceiveResult.
         */
        private val REQUEST_AVATAR_PICK = 111
        private val REQUEST_AVATAR_CROP = 112
        private val REQUEST_PLACE_PICK = 222

        /**
         * Passed to the resolver so it can recognize its own permission result.
         */
        private val REQUEST_PERMISSION_STORAGE = 10000
    }
}
