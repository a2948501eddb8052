/*
 * Runs the full-screen camera screen by building a CameraControlView around a CameraPresenter and
 * handing the presenter every lifecycle step, permission result and activity result. The presenter
 * calls back through the CameraView methods, and each one is passed straight on to the control
 * view. The photo size comes from a Parceler-wrapped intent extra and is passed on to the crop
 * screen.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import jp.raltetro.dokonokoapp.photo.model.RaltetroCamera
import jp.raltetro.dokonokoapp.photo.model.Media
import jp.raltetro.dokonokoapp.photo.model.PhotoSize
import jp.raltetro.dokonokoapp.photo.presenter.CameraPresenter
import org.parceler.Parcels

class CameraActivity : AppCompatActivity(), CameraView {

    companion object {
        val EXTRA_PHOTO_SIZE = "photoSize"

        /**
         * Kept apart from the platform codes RESULT_OK (-1) and RESULT_CANCELED (0) so it cannot
         * be confused with either.
         */
        val RESULT_PERMISSION_ERROR = -1000
    }

    override val activity: Activity?
        get() = this

    /**
     * Read from the launching intent's extra on every access rather than cached.
     */
    override val photoSize: PhotoSize?
        get() = Parcels.unwrap<PhotoSize>(intent.getParcelableExtra(EXTRA_PHOTO_SIZE))

    /**
     * Assigned in onCreate before presenter.viewCreated, so presenter callbacks that reach the
     * view methods find it set; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var controlView: CameraControlView

    private val presenter = CameraPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before setContentView so the first layout already happens without the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // The control view must exist before viewCreated, because the presenter may call
        // startPreview or other delegating methods right away.
        controlView = CameraControlView(this, presenter)
        setContentView(controlView)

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

    override fun onDestroy() {
        // The presenter is disposed before super.onDestroy, while the activity and its views are
        // still valid.
        presenter.viewDisposed()

        super.onDestroy()
    }

    /**
     * Only the request code and grant results are forwarded, and super is not called.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        presenter.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        presenter.onReceiveResult(requestCode, resultCode, data)
    }

    override fun finishWithCancel() {
        // RESULT_CANCELED lets the launching screen tell an abandoned capture from a completed
        // one.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun startPreview() {
        controlView.connectToCamera()
    }

    override fun resetPreview() {
        controlView.resetPreview()
    }

    override fun stopPreview() {
        controlView.disconnectFromCamera()
    }

    override fun startRecProgress(durationSec: Int) {
        controlView.startRecProgress(durationSec)
    }

    override fun stopRecProgress() {
        controlView.stopRecProgress()
    }

    override fun changeMode(mode: RaltetroCamera.Mode) {
        controlView.changeMode(mode)
    }

    override fun showGridGuide(show: Boolean) {
        controlView.showGridGuide(show)
    }

    override fun setFlashAvailable(available: Boolean) {
        controlView.showFlashButton(available)
    }

    override fun updateFlashModeState(state: RaltetroCamera.Flash) {
        controlView.updateFlashButtonState(state)
    }

    override fun showPhotoCropView(doc: Media) {
        // If the intent carried no size, a default PhotoSize() is sent instead. The crop screen is
        // started with startActivity, not for a result.
        val intent = Intent(this, PostPhotoCropActivity::class.java)
                .putExtra(PhotoCropActivity.EXTRA_PHOTO_DOCUMENT, Parcels.wrap(doc))
                .putExtra(PhotoCropActivity.EXTRA_PHOTO_SIZE, Parcels.wrap(photoSize ?: PhotoSize()))
        startActivity(intent)
    }
}
