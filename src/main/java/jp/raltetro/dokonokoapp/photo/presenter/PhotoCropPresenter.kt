/*
 * Crops the activity's source bitmap to its marked rectangle, optionally as a circle, and limits
 * the result to photoSize. It then writes the image to a new cache file in outFormat and hands
 * that file back to the activity. Callers set outFormat and photoSize before onNext. The progress
 * indicator is hidden on every path, whether or not a source bitmap exists.
 */
package jp.raltetro.dokonokoapp.photo.presenter

import java.lang.ref.WeakReference

import jp.raltetro.dokonokoapp.photo.model.PhotoEditor
import jp.raltetro.dokonokoapp.photo.model.PhotoFileStore
import jp.raltetro.dokonokoapp.photo.model.PhotoSize
import jp.raltetro.dokonokoapp.photo.view.PhotoCropActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.view.util.progress

/**
 * 画像のCropPresenter.
 */
class PhotoCropPresenter : PresenterLifecycle<PhotoCropActivity> {

    private var ref: WeakReference<PhotoCropActivity>? = null
    var outFormat: PhotoFileStore.FileType = PhotoFileStore.FileType.IMAGE
    /** 書き出しの最大サイズ.
     */
    var photoSize: PhotoSize = PhotoSize()


    /**
     * Weak Referenceを取得
     */
    internal val view: PhotoCropActivity?
        get() {
            return ref?.get()
        }

    /**
     * アタッチ
     */
    override fun viewCreated(v: PhotoCropActivity) {
        ref = WeakReference(v)
    }

    override fun viewStarted(v: PhotoCropActivity) {
    }

    override fun viewResumed() {
    }

    override fun viewPaused() {
    }

    override fun viewStopped() {
    }

    /**
     * 次のボタンをタップ
     */
    fun onNext() {

        view?.apply {
            progress(true)
            // With no source bitmap, the elvis branch only hides progress and nothing is exported.
            getSourceBitmap()?.apply {

                val r = getBitmapDirtyRect()
                val isCircle = isCropCircle()
                // The result lambda receives null when editing fails; then progress is hidden and
                // the crop is not finished.
                PhotoEditor().source(this).cropRect(r).cropAsCircle(isCircle).maxSize(photoSize).run {

                    it ->
                    progress(false)
                    if (it != null) {
                        val file = PhotoFileStore.getNewCacheFile(outFormat)
                        PhotoFileStore.exportAs(it, file, outFormat)
                        // Reads the weak view again, so if the activity has been collected by this
                        // point, the file is written but not delivered.
                        view?.finishCrop(file)
                    }
                }

            } ?: progress(false)

        }

    }

}
