/*
 * Connects the location picker activity to a PoiInteractor. When the map moves, it runs a POI
 * search, and the results replace the activity's annotations. When a marker is tapped, the marker
 * is turned back into a Poi and handed to the activity. The activity is held weakly and only from
 * viewCreated on, so before that, or after it is collected, every view call is skipped.
 */
package jp.raltetro.dokonokoapp.map.Presenter

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.map.Domain.PoiInteractor
import jp.raltetro.dokonokoapp.map.model.Poi
import jp.raltetro.dokonokoapp.map.view.LocationPickerActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle

class LocationPickerPresenter(val poiInteractor: PoiInteractor?) : PresenterLifecycle<LocationPickerActivity> {

    private var ref: WeakReference<LocationPickerActivity>? = null

    private val view get() = ref?.get()

    override fun viewCreated(v: LocationPickerActivity) {
        ref = WeakReference(v)
    }

    override fun viewStarted(v: LocationPickerActivity) {}

    override fun viewResumed() {}

    override fun viewPaused() {}

    override fun viewStopped() {}

    fun onMoveLocation(latLng: LatLng) {
        // A null interactor means no search runs, and the empty failure callback ignores search
        // errors.
        poiInteractor?.searchPoi(latLng.latitude, latLng.longitude, { pois ->
            view?.let {
                // Old annotations are cleared first so the map shows only the latest results.
                it.removeAnnotations()
                it.addAnnotations(pois)
            }
        }, {})
    }

    fun onSelectMarker(marker: Marker) {
        view?.setSelectedPoi(transformToPoi(marker))
    }

    fun onSelectMarkerInfo(marker: Marker) {
        // The selection is set before done() so it is already in place when done() runs.
        view?.setSelectedPoi(transformToPoi(marker))
        view?.done()
    }

    fun onDeselectMarker() {
        view?.setSelectedPoi(null)
    }

    private fun transformToPoi(marker: Marker) : Poi {
        return Poi().apply {
            name = marker.title
            address = marker.snippet
            location = marker.position
        }
    }


}
