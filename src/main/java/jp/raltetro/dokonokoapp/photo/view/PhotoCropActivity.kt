/*
 * Shows a photo from the launching intent in a scalable view with a grid overlay and a confirm
 * button, and returns a result file to the caller. onCreate reads the photo, output file type,
 * photo size and height ratio from intent extras, then builds the layout with Anko. It loads the
 * preview and only then hands the activity to PhotoCropPresenter. Each later lifecycle callback is
 * forwarded to the presenter. The source bitmap, the dirty rect and finishCrop are public entry
 * points, and subclasses can change the button label and the finishing behaviour.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.WindowManager
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.photo.model.Media
import jp.raltetro.dokonokoapp.photo.model.PhotoFileStore
import jp.raltetro.dokonokoapp.photo.model.PhotoSize
import jp.raltetro.dokonokoapp.photo.presenter.PhotoCropPresenter
import jp.raltetro.dokonokoapp.view.RoundedButton
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import java.io.File
import org.jetbrains.anko.appcompat.v7.toolbar
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.wrapContent
import org.parceler.Parcels

open class PhotoCropActivity : AppCompatActivity() {
    /**
     * Intent extra keys read in onCreate and isCropCircle; callers must put their values under
     * these exact keys.
     */
    companion object {
        val EXTRA_PHOTO_DOCUMENT = "photoDocument"
        val EXTRA_CROP_CIRCLE = "cropCircle"
        val EXTRA_FILE_TYPE = "fileType"
        val EXTRA_HEIGHT_RATIO = "heightRatio"
        val EXTRA_PHOTO_SIZE = "photoSize"
    }
    /**
     * Stays null when the photo extra is missing, in which case loadPreview shows nothing.
     */
    protected var photo: Media? = null
    private lateinit var scaleView: PhotoScaleView
    /**
     * onCreate sets outFormat and photoSize on this presenter before it calls viewCreated.
     */
    protected val presenter: PhotoCropPresenter = PhotoCropPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        photo = Parcels.unwrap(intent.getParcelableExtra(EXTRA_PHOTO_DOCUMENT))
        // The default of -1 is outside the enum index range, so a missing or out-of-range value,
        // e.g. 5 with three entries, leaves outFormat unchanged.
        val formatVal = intent.getIntExtra(EXTRA_FILE_TYPE, -1)
        if( formatVal in (0..(PhotoFileStore.FileType.values().size-1))){
            presenter.outFormat = PhotoFileStore.FileType.values()[formatVal]
        }

        presenter.photoSize = Parcels.unwrap(intent.getParcelableExtra(EXTRA_PHOTO_SIZE)) ?: PhotoSize()

        val heightRatio = intent.getFloatExtra(EXTRA_HEIGHT_RATIO, 1.0f)
        // Example: a screen width of 1080 with a ratio of 0.75 gives an 810-pixel-high image area,
        // and the default 1.0 gives a square.
        val imageHeight = (ScreenInfo.width * heightRatio).toInt()

        relativeLayout() {
            backgroundColor = ContextCompat.getColor(this@PhotoCropActivity,R.color.cameraBackground)

            toolbar {
                id = R.id.camera_header_view
                navigationIcon = ContextCompat.getDrawable(this@PhotoCropActivity,R.drawable.raltetro_back_white)

                // Going back cancels, so the caller receives no file.
                setNavigationOnClickListener({
                    setResult(RESULT_CANCELED)
                    finish()
                })
            }.lparams(width = matchParent, height = wrapContent)

            scaleView = ankoView({ PhotoScaleView(it) }) {
                id = R.id.photo_scale_view
            }.lparams(width = matchParent, height = imageHeight) {
                below(R.id.camera_header_view)
            }

            // Same size and anchor as the scale view, so the grid covers exactly the image area
            // and is drawn on top of it.
            ankoView({ GridGuideView(it) }) {
            }.lparams(width = matchParent, height = imageHeight) {
                below(R.id.camera_header_view)
            }

            frameLayout() {
                ankoView({ RoundedButton(it) }) {
                    text = buttonName()

                    setOnClickListener {
                        presenter.onNext()
                    }
                }.lparams(width = dip(160), height = wrapContent) {
                    gravity = Gravity.CENTER
                }
            }.lparams(width = matchParent, height = matchParent) {
                below(R.id.photo_scale_view)
            }

        }
        // Must run after the layout block, because scaleView is a lateinit assigned inside it.
        loadPreview()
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

    fun isCropCircle() = intent.getBooleanExtra(EXTRA_CROP_CIRCLE, false)

    fun getSourceBitmap(): Bitmap? = scaleView.sourceBitmap
    /**
     * Both getters delegate to scaleView and would throw if called before onCreate has assigned
     * it.
     */
    fun getBitmapDirtyRect(): Rect = scaleView.getBitmapDirtyRect()

    fun finishCrop(dest: File) {
        onFinishCrop(dest)
    }

    /**
     * Returns null when photo is null; otherwise the bitmap is set on the view from the loadBitmap
     * callback.
     */
    protected fun loadPreview(): Unit? {
        return scaleView.let { view ->
            photo?.loadBitmap() { bitmap ->
                view.setImageBitmap(bitmap)
            }
        }
    }

    protected open fun buttonName() : String {
        return Resource.loadString(R.string.ok)
    }
    /**
     * By default, returns the file as a file URI with RESULT_OK.
     */
    protected open fun onFinishCrop(dest: File) {
        setResult(RESULT_OK, Intent().setData(Uri.fromFile(dest)))
        finish()
    }

}
