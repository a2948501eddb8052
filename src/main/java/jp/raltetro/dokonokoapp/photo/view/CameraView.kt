/*
 * Defines what the presenter needs from a screen. Starting, resetting and stopping the preview,
 * cancelling, the photo size and the activity must be implemented. The recording, mode, grid,
 * flash and crop callbacks default to no-ops, so an implementer overrides only what it shows.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.app.Activity
import jp.raltetro.dokonokoapp.photo.model.RaltetroCamera
import jp.raltetro.dokonokoapp.photo.model.Media
import jp.raltetro.dokonokoapp.photo.model.PhotoSize

interface CameraView {

    val photoSize : PhotoSize?

    fun startPreview()

    fun resetPreview()

    fun stopPreview()

    fun startRecProgress(durationSec: Int) {}

    fun stopRecProgress() {}

    fun changeMode(mode: RaltetroCamera.Mode) {}

    fun showGridGuide(show: Boolean) {}

    fun setFlashAvailable(available: Boolean) {}

    fun updateFlashModeState(state: RaltetroCamera.Flash) {}

    fun showPhotoCropView(doc: Media) {}

    fun finishWithCancel()

    val activity: Activity?
}
