/*
 * Presenter for a fragment that edits a missing-info entry. It keeps the original info alongside a
 * copy, applies each user edit to the copy, and rechecks whether the next button can be enabled.
 * The picked place comes back through onReceiveResult, and submitting sends the copy through the
 * interactor. viewCreated must run first, because it stores the only view reference; until then,
 * view calls do nothing.
 */
package jp.raltetro.dokonokoapp.missing.presenter

import android.app.Activity
import android.content.Intent
import com.google.android.gms.maps.model.LatLng
import java.lang.ref.WeakReference
import java.util.Date
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.map.view.LocationPickerActivity
import jp.raltetro.dokonokoapp.missing.domain.MissingBoardInteractor
import jp.raltetro.dokonokoapp.missing.model.EditingMissingInfo
import jp.raltetro.dokonokoapp.missing.view.MissingBoardComposeActivity
import jp.raltetro.dokonokoapp.missing.view.MissingInfoEditFragment
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.view.util.progress
import org.jetbrains.anko.toast

class MissingInfoEditPresenter(sourceInfo: EditingMissingInfo) : PresenterLifecycle<MissingInfoEditFragment> {

  /**
   * Held weakly so the presenter does not keep the fragment alive; once the fragment is gone,
   * getView() returns null and view calls are skipped.
   */
  private var ref: WeakReference<MissingInfoEditFragment>? = null

  companion object {
    /**
     * Sent with the picker launch and matched again in onReceiveResult.
     */
    private var REQUEST_LOCATION_PICKER = 10
  }

  val sourceInfo: EditingMissingInfo

  private val interactor = MissingBoardInteractor()

  /**
   * True from submission until its callback runs, so repeated submits are ignored and canBack()
   * returns false.
   */
  private var requesting = false

  val modifiedInfo: EditingMissingInfo

  init {
    this.sourceInfo = sourceInfo
    // Edits go to this copy, while sourceInfo keeps what the view first showed.
    modifiedInfo = sourceInfo.copy()
  }

  internal fun getView() = ref?.get()

  override fun viewCreated(v: MissingInfoEditFragment) {
    ref = WeakReference(v)

    getView()?.update(sourceInfo)

    validateNextButton()
  }

  override fun viewStarted(v: MissingInfoEditFragment) {
  }

  override fun viewResumed() {
  }

  override fun viewPaused() {
  }

  override fun viewStopped() {
  }

  fun onEditMissingDate() {
    getView()?.showDatePicker(modifiedInfo.missingDate)
  }

  fun onFinishEditingMissingDate(date: Date) {
    modifiedInfo.missingDate = date
    getView()?.update(modifiedInfo)

    validateNextButton()
  }

  fun onEditMissingPlace() {
    getView()?.startActivityForResult(
        Intent(getView()?.activity, LocationPickerActivity::class.java)
            .putExtra(LocationPickerActivity.EXTRA_GEOCODING, true)
        , REQUEST_LOCATION_PICKER)
  }

  /**
   * Text edits update only the model and button state, without calling update(), since the field
   * already shows the typed text.
   */
  fun onEditingSituation(value: String?) {
    modifiedInfo.situation = value

    validateNextButton()
  }

  fun onEditingCorrespondence(value: String?) {
    modifiedInfo.correspondence = value

    validateNextButton()
  }

  fun onEditingContact(value: String?) {
    modifiedInfo.contact = value

    validateNextButton()
  }

  fun onReceiveResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Cancelled picks leave modifiedInfo unchanged.
    if (resultCode == Activity.RESULT_OK) {
      when (requestCode) {
        REQUEST_LOCATION_PICKER -> {
          // An OK result is expected to carry data; a null intent throws here.
          val latlng = data!!.getParcelableExtra(LocationPickerActivity.RESULT_EXTRA_LAT_LNG) as LatLng
          val locality = data.getStringExtra(LocationPickerActivity.RESULT_EXTRA_LOCALITY)

          modifiedInfo.latitude = latlng.latitude
          modifiedInfo.longitude = latlng.longitude
          modifiedInfo.place = locality
          getView()?.update(modifiedInfo)

          validateNextButton()
        }
      }
    }
  }

  fun onNext() {
    // Assumes the host is MissingBoardComposeActivity; if the view is gone, this cast of null
    // throws.
    val activity = getView()?.activity as MissingBoardComposeActivity
    activity.next(getView()!!)
  }

  fun onDoneEditing() {
    editMissingInfo()
  }

  private fun validateNextButton() {
    getView()?.setNextButtonEnabled(modifiedInfo.isFilled())
  }

  private fun editMissingInfo() {
    if (!requesting) {
      getView()?.activity?.progress(true)
      requesting = true

      // Both outcomes first hide progress and clear the flag; only success closes the activity.
      val postProc: (succeed: Boolean) -> Unit = { succeed ->
        getView()?.activity?.progress(false)
        requesting = false

        if (succeed) {
          RaltetroApp.toast(R.string.success_edit_missing_board)
          getView()?.activity?.finish()
        } else {
          getView()?.activity?.toast(Resource.loadString(R.string.error_edit_missing))
        }
      }
      // missingId must be present and numeric, or this throws before any request is made.
      interactor.editMissing(modifiedInfo, modifiedInfo.missingId!!.toLong(),
          onSuccess = { postProc(true) },
          onFailure = { postProc(false) }
      )
    }
  }

  fun canBack() = !requesting
}
