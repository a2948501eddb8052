/*
 * Shows a full-screen map on which the user picks a place and returns it to the caller as an
 * activity result. The place is either the point under the fixed centre mark or a pin loaded
 * through the interactor of the chosen PoiSource. onCreate reads the intent extras, builds the
 * presenter and wires the map's camera, marker and click events to it. Camera moves of more than
 * 1000 m and the first location fix both call presenter.onMoveLocation. done builds the result and
 * may reverse geocode it before finishing, and onStop saves the device location for the next
 * opening.
 */
package jp.raltetro.dokonokoapp.map.view

import android.annotation.SuppressLint
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.SphericalUtil
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.map.Domain.PoiInteractor
import jp.raltetro.dokonokoapp.map.Domain.ShelterPoiInteractor
import jp.raltetro.dokonokoapp.map.Presenter.LocationPickerPresenter
import jp.raltetro.dokonokoapp.map.model.Poi
import jp.raltetro.dokonokoapp.model.location.RaltetroGeocoder
import jp.raltetro.dokonokoapp.model.location.RaltetroLocationProvider
import jp.raltetro.dokonokoapp.model.permission.RaltetroPermissionResolver
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.module.geocoding.ReverseGeocoder
import jp.raltetro.dokonokoapp.module.location.LocationProvider
import jp.raltetro.dokonokoapp.view.ModalActivity
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import jp.raltetro.dokonokoapp.view.util.progress
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.wrapContent
import org.parceler.Parcels

/**
 * 地点選択画面
 */

class LocationPickerActivity : ModalActivity() {
    /**
     * Built at field initialisation with this activity and REQUEST_LOCATION, so permission results
     * must be forwarded to it from onRequestPermissionsResult.
     */
    val permissionResolver = RaltetroPermissionResolver.locationPermissionResolver(this, REQUEST_LOCATION)

    private lateinit var presenter: LocationPickerPresenter

    private lateinit var mapView: RaltetroMapView
    /**
     * Set from the caller's centre extra, then replaced by every location update; while it is
     * null, the first fix recentres the map, and on stop its value is saved to RaltetroPref.
     */
    var myLocation: Location? = null
    /**
     * Reference point for the 1000 m reload threshold; it stays null until the first camera change
     * or centring.
     */
    var lastCenterLocation: LatLng? = null
    /**
     * Keeps every marker added by addAnnotations so that removeAnnotations can take them all off
     * the map.
     */
    private val markers = mutableListOf<Marker>()
    /**
     * Decides whether Done is enabled when a source is set, and is what done returns in that mode.
     */
    private var selectedPoi: Poi? = null
    private val locationProvider: LocationProvider = RaltetroLocationProvider.instance()

    private lateinit var poiSource: PoiSource
    /**
     * Read from EXTRA_GEOCODING; when true, each camera change puts the locality in the title and
     * done waits for a locality before finishing.
     */
    private var needsGeocoding = false
    val geocoder: ReverseGeocoder = RaltetroGeocoder.instance()

    /**
     * Passed in by ordinal as an int extra, so the order of constants matters and 0 means NONE.
     */
    enum class PoiSource {
        NONE,
        SHELTER,
        ;

        // Builds a new ShelterPoiInteractor on each read; NONE gives no interactor, which means
        // plain centre picking.
        val interactor: PoiInteractor?
            get() = when (this) {
                NONE -> null
                SHELTER -> ShelterPoiInteractor()
            }
    }

    companion object {
        val EXTRA_POI_SOURCE = "poiSource"
        val EXTRA_CAPTION = "caption"
        val EXTRA_GEOCODING = "geocoding"
        val EXTRA_CENTER_LOCATION = "centerLocation"

        val RESULT_EXTRA_LAT_LNG = "resultLatLng"
        val RESULT_EXTRA_POI = "resultPoi"
        val RESULT_EXTRA_LOCALITY = "resultLocality"

        private val REQUEST_LOCATION = 6914

        /**
         * Provider name given to the Location objects built from map coordinates for reverse
         * geocoding.
         */
        private val LOCATION_PROVIDER = "dknk"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra gives 0, so NONE; an ordinal past the last constant throws here.
        poiSource = PoiSource.values()[intent.getIntExtra(EXTRA_POI_SOURCE, 0)]
        needsGeocoding = intent.getBooleanExtra(EXTRA_GEOCODING, false)

        presenter = LocationPickerPresenter(poiSource.interactor)

        val caption = intent.getStringExtra(EXTRA_CAPTION)

        mapView = RaltetroMapView.createMapView(this)
        mapView.onCreate(savedInstanceState)
        // Runs once the map is ready, so the listeners and the initial centring below happen after
        // onCreate returns.
        mapView.start { googleMap ->
            with(googleMap) {
                getUiSettings()?.isZoomControlsEnabled = true

                setAreaDistanceMeter(2000)

                setOnCameraChangeListener { position ->
                    // 前回の中心から1000mを超えて移動したときだけ地点の再読み込みを通知する
                    lastCenterLocation.let {
                        // The first camera change only records its position; for example, a move
                        // of 800 m from it does nothing, while a later point 1200 m away reloads
                        // and becomes the new reference.
                        if (it == null) {
                            lastCenterLocation = position
                        } else if (1000 < SphericalUtil.computeDistanceBetween(it, position)) {
                            lastCenterLocation = position
                            presenter.onMoveLocation(position)
                        }
                    }

                    // Geocodes every camera position, not only the thresholded ones, and shows the
                    // result as the activity title.
                    if (needsGeocoding) {
                        val location = Location(LOCATION_PROVIDER).also {
                            it.latitude = position.latitude
                            it.longitude = position.longitude
                        }

                        geocoder.reverseGeocode(location) {
                            title = it
                        }
                    }
                }

                setOnMarkerClickListener { marker ->
                    presenter.onSelectMarker(marker)
                }

                setOnMarkerInfoClickListener { marker ->
                    presenter.onSelectMarkerInfo(marker)
                }

                setOnMapClickListener {
                    presenter.onDeselectMarker()
                }

                // When the caller supplies a centre, the map starts there, the presenter loads
                // points for it, and it seeds the threshold check.
                myLocation = Parcels.unwrap(intent.getParcelableExtra(EXTRA_CENTER_LOCATION))
                myLocation?.let {
                    val location = LatLng(it.latitude, it.longitude)
                    mapView.setCenter(location)
                    presenter.onMoveLocation(location)
                    lastCenterLocation = location
                }

                // Without permission, my-location is enabled or disabled according to the user's
                // answer; otherwise location updates start at once.
                if (!permissionResolver.isPermissionGranted()) {
                    permissionResolver.requestPermission { granted ->
                        setMyLocationEnabled(granted)
                    }
                } else {
                    setMyLocationEnabled(true)
                }

                // Only the camera moves here; the presenter isn't told and lastCenterLocation
                // stays null, so the next camera change just records this point.
                if (myLocation == null) {
                    RaltetroPref.lastLocation?.let {
                        mapView.setCenter(LatLng(it.latitude, it.longitude))
                    }
                }
            }
        }

        // The centre image sits over the middle of the map and marks the point that NONE mode
        // returns; the caption banner appears only when EXTRA_CAPTION is given.
        val layout = frameLayout {
            imageView {
                setImageResource(R.drawable.raltetro_map_center)
            }.lparams(wrapContent, wrapContent) {
                gravity = Gravity.CENTER
            }

            caption?.let {
                textView {
                    alpha = 0.95f
                    backgroundColor = ContextCompat.getColor(this@LocationPickerActivity, R.color.beige)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                    text = it
                    padding = dip(8)
                }.lparams(ScreenInfo.width - dip(64), wrapContent) {
                    margin = dip(8)
                }
            }
        }

        // Index 0 puts the map beneath the centre image and the caption.
        layout.addView(mapView, 0)

        presenter.viewCreated(this)
    }

    override fun onStart() {
        super.onStart()
        presenter.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        presenter.viewResumed()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
        presenter.viewPaused()
    }

    override fun onStop() {
        super.onStop()
        // Stops the updates started in setMyLocationEnabled.
        locationProvider.stopUpdateLocation()
        presenter.viewStopped()

        // Lets a later opening without a centre extra fall back to this position.
        myLocation?.let { RaltetroPref.lastLocation = it }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)

        // In NONE mode Done is always enabled; otherwise it waits for a selection, and
        // setSelectedPoi re-runs this through invalidateOptionsMenu.
        if (poiSource != PoiSource.NONE) {
            menu.findItem(R.id.done).isEnabled = selectedPoi != null
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.done -> {
                done()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The resolver matches the request code and runs the callback given to requestPermission.
        permissionResolver.handlePermissionsResult(requestCode, grantResults)
    }

    fun addAnnotations(list: List<Poi>) {
        // Every POI must have a location; a marker that addMarker returns as null isn't tracked.
        list.forEach { poi ->
            mapView.addMarker(R.drawable.raltetro_map_pin, poi.location!!, poi.name, poi.address)?.let { marker ->
                markers.add(marker)
            }
        }
    }

    fun removeAnnotations() {
        markers.forEach {
            mapView.removeMarker(it)
        }
        markers.clear()
    }

    fun setSelectedPoi(selectedPoi: Poi?) {
        this.selectedPoi = selectedPoi
        invalidateOptionsMenu()
    }

    /**
     * Returns the map centre as a LatLng in NONE mode, or the selected POI wrapped with Parcels
     * otherwise; lat and lng stay 0.0 when neither exists.
     */
    fun done() {
        val result = Intent()

        var lat = 0.0
        var lng = 0.0

        if (poiSource == PoiSource.NONE) {
            mapView.getCenter()?.let {
                result.putExtra(RESULT_EXTRA_LAT_LNG, it)
                lat = it.latitude
                lng = it.longitude
            }
        } else {
            selectedPoi?.let {
                result.putExtra(RESULT_EXTRA_POI, Parcels.wrap(it))
                lat = it.location!!.latitude
                lng = it.location!!.longitude
            }
        }

        // With geocoding, the result is set and the screen closed only once a locality arrives; a
        // null locality shows a toast and leaves the user on the map to try again.
        if (needsGeocoding) {
            progress(true)
            val location = Location(LOCATION_PROVIDER).also {
                it.latitude = lat
                it.longitude = lng
            }
            geocoder.reverseGeocode(location) { locality ->
                progress(false)
                locality?.apply {
                    result.putExtra(RESULT_EXTRA_LOCALITY, this)
                    setResult(RESULT_OK, result)
                    finish()
                } ?: toast(R.string.error_locality)
            }
        } else {
            setResult(RESULT_OK, result)
            finish()
        }
    }

    /**
     * Callers reach enabled = true only after the permission is known to be granted.
     */
    @SuppressLint("MissingPermission")
    private fun setMyLocationEnabled(enabled: Boolean) {
        mapView.setMyLocationEnabled(enabled)

        // The updating indicator stays until the first fix arrives.
        if (enabled) {
            mapView.showLocationUpdatingIndicator(true)

            locationProvider.startUpdateLocation { location ->
                mapView.showLocationUpdatingIndicator(false)

                // Only a fix that arrives while no location is known centres the map and loads
                // points; later fixes just refresh myLocation.
                myLocation.let {
                    if (it == null) {
                        LatLng(location.latitude, location.longitude).let {
                            mapView.setCenter(it)
                            presenter.onMoveLocation(it)
                            lastCenterLocation = it
                        }
                    }
                }

                myLocation = location
            }
        }
    }
}
