/*
 * Shows an image, decoded from a local file, in the viewer activity and deletes that file when the
 * viewer is disposed. The activity is held through a weak reference. Only viewCreated and
 * viewDisposed do any work; the other lifecycle hooks are empty.
 */
package jp.raltetro.dokonokoapp.post.presenter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.post.view.PostImageViewerActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle

class PostImageViewerPresenter(val imageURL: String, val defaultURL: String, val imageFile: File): PresenterLifecycle<PostImageViewerActivity> {

    private var ref: WeakReference<PostImageViewerActivity>? = null
    private val view get() = ref?.get()


    override fun viewCreated(v: PostImageViewerActivity) {
        ref = WeakReference(v)
        view?.apply {
            // If the file cannot be decoded, decodeFile returns null and no image is set.
            val bmp: Bitmap = BitmapFactory.decodeFile(imageFile.toString()) ?: return@apply
            this.setImage(bmp, imageURL, defaultURL)
        }
    }

    override fun viewStarted(v: PostImageViewerActivity) {
    }

    override fun viewResumed() {
    }

    override fun viewPaused() {
    }

    override fun viewStopped() {
    }

    fun viewDisposed() {
        if (imageFile.exists()) {
            imageFile.delete()
        }
    }
}
