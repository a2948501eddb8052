package jp.raltetro.dokonokoapp.book.presenter

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import java.lang.ref.WeakReference
import java.util.Date
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.domain.BookEditInteractor
import jp.raltetro.dokonokoapp.book.model.EditingBook
import jp.raltetro.dokonokoapp.book.view.BookEditFragment
import jp.raltetro.dokonokoapp.book.view.MemorialBookSwitchActivity
import jp.raltetro.dokonokoapp.missing.view.MissingBoardComposeActivity
import jp.raltetro.dokonokoapp.model.ClassificationKind
import jp.raltetro.dokonokoapp.model.PetGender
import jp.raltetro.dokonokoapp.model.PetState
import jp.raltetro.dokonokoapp.model.permission.RaltetroPermissionResolver
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.photo.model.MediaUri
import jp.raltetro.dokonokoapp.photo.model.PhotoFileStore
import jp.raltetro.dokonokoapp.photo.model.PhotoSize
import jp.raltetro.dokonokoapp.photo.view.PhotoCropActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import org.parceler.Parcels

/**
 * Edits a copy of sourceBook; only the fields that differ from it are sent on commit. Pictures are
 * picked from the gallery and cropped before they are set.
 */
class BookEditPresenter(val sourceBook: EditingBook) : PresenterLifecycle<BookEditFragment>, BookEditViewPresenter {
    val modifiedBook: EditingBook = sourceBook.copy()

    private var ref: WeakReference<BookEditFragment>? = null
    private val interactor = BookEditInteractor()
    private val strings = Resource
    private var requesting = false
    private var permissionResolver: RaltetroPermissionResolver? = null
    private var pickingImage: Image? = null

    /** Each picture of a book, with its crop size and where the cropped file goes. */
    private enum class Image(val photoSize: PhotoSize, val fileType: PhotoFileStore.FileType, val circle: Boolean) {
        HEADER(PhotoSize.COVER, PhotoFileStore.FileType.IMAGE, false),
        ICON(PhotoSize.ICON, PhotoFileStore.FileType.IMAGE_PNG, true),
        SIZE(PhotoSize.POST, PhotoFileStore.FileType.IMAGE, false),
        SIDE(PhotoSize.POST, PhotoFileStore.FileType.IMAGE, false),
        CHARA(PhotoSize.POST, PhotoFileStore.FileType.IMAGE, false)
    }

    private fun getView() = ref?.get()

    override fun viewCreated(v: BookEditFragment) {
        ref = WeakReference(v)
        permissionResolver = RaltetroPermissionResolver.storagePermissionResolver(v.activity!!, REQUEST_PERMISSION_STORAGE)
        v.bind(sourceBook)
    }

    override fun viewStarted(v: BookEditFragment) {
        ref = WeakReference(v)
    }

    override fun viewResumed() {
    }

    override fun viewPaused() {
    }

    override fun viewStopped() {
    }

    fun viewDisposed() {
        ref = null
    }

    fun canBack() = !requesting

    override fun onEditingName(value: String?) {
        modifiedBook.name = value
    }

    override fun onEditGender() {
        getView()?.showGenderPicker()
    }

    override fun onFinishEditingGender(value: String) {
        modifiedBook.gender = listOf(PetGender.MALE, PetGender.FEMALE).firstOrNull { PetGender.readable(it) == value }
        getView()?.update(modifiedBook)
    }

    override fun onEditKind() {
        getView()?.showKindPicker()
    }

    override fun onFinishEditingKind(value: String) {
        modifiedBook.classification = listOf(ClassificationKind.DOG, ClassificationKind.CAT).firstOrNull { ClassificationKind.readable(it) == value }
        getView()?.update(modifiedBook)
    }

    override fun onEditAge() {
        getView()?.showAgePicker(modifiedBook.birthDate)
    }

    override fun onFinishEditingAge(value: Date) {
        modifiedBook.birthDate = value
        getView()?.update(modifiedBook)
    }

    /** The picker works in kilograms; the book keeps grams. */
    override fun onEditWeight() {
        getView()?.showWeightPicker(modifiedBook.weight?.let { (it / 1000).toFloat() })
    }

    override fun onFinishEditingWeight(value: Float) {
        modifiedBook.weight = Math.round(value * 1000.0).toDouble()
        getView()?.update(modifiedBook)
    }

    override fun onEditLength() {
        getView()?.showLengthPicker(modifiedBook.length?.toInt())
    }

    override fun onFinishEditingLength(value: Int) {
        modifiedBook.length = value.toDouble()
        getView()?.update(modifiedBook)
    }

    override fun onEditingLicenseNumber(value: String?) {
        modifiedBook.license = value
    }

    override fun onEditingMicrochip(value: String?) {
        modifiedBook.microchip = value
    }

    override fun onEditingFeature(value: String?) {
        modifiedBook.feature = value
    }

    override fun onEditingProfile(value: String?) {
        modifiedBook.profile = value
    }

    override fun onEditingCollarFeature(value: String?) {
        modifiedBook.collarFeature = value
    }

    override fun onEditingMemorialComment(value: String?) {
        modifiedBook.memorialComment = value
    }

    override fun onEditHeaderImage() = pickImage(Image.HEADER)

    override fun onEditIcon() = pickImage(Image.ICON)

    override fun onEditSizeImage() = pickImage(Image.SIZE)

    override fun onEditSideImage() = pickImage(Image.SIDE)

    override fun onEditCharaImage() = pickImage(Image.CHARA)

    private fun pickImage(image: Image) {
        val action: () -> Unit = {
            pickingImage = image
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*")
            getView()?.startActivityForResult(intent, REQUEST_IMAGE_PICK)
        }
        permissionResolver?.let {
            if (it.isPermissionGranted()) {
                action()
            } else {
                it.requestPermission { granted -> if (granted) action() }
            }
        }
    }

    /** In the missing-board composer, the next page shows the board before it is posted. */
    fun onPreview() {
        val view = getView() ?: return
        (view.activity as? MissingBoardComposeActivity)?.next(view)
    }

    /** Switching to a memorial book asks for its memorial comment first. */
    fun onMemorialBook() {
        val view = getView() ?: return
        view.startActivityForResult(Intent(view.activity, MemorialBookSwitchActivity::class.java)
                .putExtra(MemorialBookSwitchActivity.EXTRA_BOOK_ID, sourceBook.bookId), REQUEST_MEMORIAL_SWITCH)
    }

    override fun onCommitEdit() {
        if (requesting) return
        requesting = true
        getView()?.showProgress(true)
        interactor.editBook(modifiedBook, sourceBook, onSuccess = {
            requesting = false
            getView()?.showProgress(false)
            getView()?.activity?.apply {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }, onFailure = {
            requesting = false
            getView()?.showProgress(false)
            getView()?.showFeedBack(strings.loadString(R.string.error_generic))
        })
    }

    override fun onReceivePermissionResult(requestCode: Int, result: IntArray) {
        permissionResolver?.handlePermissionsResult(requestCode, result)
    }

    override fun onReceiveResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_IMAGE_PICK -> {
                val image = pickingImage ?: return
                getView()?.showProgress(true)
                MediaUri(data!!.data).getPath {
                    getView()?.showProgress(false)
                    getView()?.startActivityForResult(Intent(getView()?.activity, PhotoCropActivity::class.java)
                            .putExtra(PhotoCropActivity.EXTRA_PHOTO_DOCUMENT, Parcels.wrap(it.toMedia()))
                            .putExtra(PhotoCropActivity.EXTRA_FILE_TYPE, image.fileType.ordinal)
                            .putExtra(PhotoCropActivity.EXTRA_PHOTO_SIZE, Parcels.wrap(image.photoSize))
                            .putExtra(PhotoCropActivity.EXTRA_CROP_CIRCLE, image.circle), REQUEST_IMAGE_CROP)
                }
            }
            REQUEST_IMAGE_CROP -> {
                val path = data?.data?.path
                when (pickingImage) {
                    Image.HEADER -> modifiedBook.coverImagePath = path
                    Image.ICON -> modifiedBook.iconImagePath = path
                    Image.SIZE -> modifiedBook.sizeImagePath = path
                    Image.SIDE -> modifiedBook.sideImagePath = path
                    Image.CHARA -> modifiedBook.charaImagePath = path
                    null -> return
                }
                pickingImage = null
                getView()?.update(modifiedBook)
            }
            REQUEST_MEMORIAL_SWITCH -> {
                modifiedBook.memorialComment = data?.getStringExtra(MemorialBookSwitchActivity.EXTRA_MEMORIAL_COMMENT)
                modifiedBook.state = PetState.DEAD
                getView()?.update(modifiedBook)
            }
        }
    }

    companion object {
        private const val REQUEST_IMAGE_PICK = 201
        private const val REQUEST_IMAGE_CROP = 202
        private const val REQUEST_MEMORIAL_SWITCH = 203
        private const val REQUEST_PERMISSION_STORAGE = 10001
    }
}
