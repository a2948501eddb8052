/*
 * Wraps a Google Maps view with preset factories, camera and marker helpers, listener adapters and
 * a bottom "updating location" label. Build it with a factory, then call start; the GoogleMap
 * arrives asynchronously, is stored, the camera moves to the landmark, and only then is the
 * callback run. Until then, every method that goes through googleMap does nothing or returns null.
 * Distances are spans in meters, converted to and from zoom levels using the equator length.
 */
package jp.raltetro.dokonokoapp.map.view

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin
import org.jetbrains.anko.padding
import org.jetbrains.anko.wrapContent

class RaltetroMapView : MapView {

  companion object {
    /**
     * All gestures are off, so only code can move this map's camera.
     */
    fun createAreaMapView(context: Context): RaltetroMapView {
      val options = GoogleMapOptions()
      options.compassEnabled(false)
      options.rotateGesturesEnabled(false)
      options.tiltGesturesEnabled(false)
      options.scrollGesturesEnabled(false)
      options.zoomGesturesEnabled(false)
      return RaltetroMapView(context, options)
    }

    /**
     * Users can pan and zoom, but not rotate or tilt, and the map toolbar is hidden.
     */
    fun createMapView(context: Context): RaltetroMapView {
      val options = GoogleMapOptions()
      options.compassEnabled(false)
      options.rotateGesturesEnabled(false)
      options.tiltGesturesEnabled(false)
      options.mapToolbarEnabled(false)
      return RaltetroMapView(context, options)
    }

    /**
     * Lite mode draws a static image, and the view is made unclickable so taps pass through.
     */
    fun createLiteMapView(context: Context): RaltetroMapView {
      val options = GoogleMapOptions()
      options.liteMode(true)
      options.mapToolbarEnabled(false)
      return RaltetroMapView(context, options).also { it.isClickable = false }
    }

    /**
     * The span picks the starting zoom: 1000 m gives log2(40075004 / 1000), about 15.29.
     */
    fun createLiteMapView(context: Context, center: LatLng, meter: Int): RaltetroMapView {
      val options = GoogleMapOptions()
      options.liteMode(true)
      options.mapToolbarEnabled(false)
      options.camera(CameraPosition.fromLatLngZoom(center, transformMeterToZoomLevel(meter.toDouble())))
      return RaltetroMapView(context, options).also { it.isClickable = false }
    }

    val LANDMARK_STUDIUM_LOCATION = LatLng(35.678, 139.715)

    // At zoom level n the map spans EQUATOR_METER / 2^n meters.
    private var EQUATOR_METER = 40075004.0
    private fun transformMeterToZoomLevel(meter: Double): Float {
      return (Math.log(EQUATOR_METER / meter) / Math.log(2.0)).toFloat()
    }

    /**
     * Rounds to whole meters: zoom 0 gives 40075004, and zoom 10 gives 40075004 / 1024, about
     * 39136.
     */
    internal fun transformZoomLevelToMeter(zoomLevel: Float): Long {
      return Math.round(EQUATOR_METER / Math.pow(2.0, zoomLevel.toDouble()))
    }
  }

  private var googleMap: GoogleMap? = null
  /**
   * Changed only by setCenter, not by user panning, and used as the position of the center marker.
   */
  private var center = LANDMARK_STUDIUM_LOCATION
  private var centerMarker: Marker? = null
  private var loadingTextView: TextView? = null

  constructor(context: Context) : super(context)
  constructor(context: Context, options: GoogleMapOptions) : super(context, options)

  val isReady: Boolean get() = (googleMap != null)

  /**
   * Ready-time recentering overwrites any center set before the map arrived.
   */
  fun start(callback: (RaltetroMapView) -> Unit) {
    this.getMapAsync(object : OnMapReadyCallback {
      override fun onMapReady(googleMap: GoogleMap) {
        this@RaltetroMapView.googleMap = googleMap
        setDefaultCenter()
        callback(this@RaltetroMapView)
      }
    })
  }

  /**
   * The stored center updates even before the map is ready, but the camera moves only once it is.
   */
  fun setCenter(latlng: LatLng) {
    center = latlng
    googleMap?.moveCamera(CameraUpdateFactory.newLatLng(latlng))
  }

  fun setDefaultCenter() {
    setCenter(LANDMARK_STUDIUM_LOCATION)
  }

  fun getCenter(): LatLng? {
    return googleMap?.cameraPosition?.target
  }

  /**
   * Before the map is ready the zoom counts as 0, so this returns the full equator span.
   */
  fun getAreaDistanceMeter(): Int {
    return transformZoomLevelToMeter(googleMap?.cameraPosition?.zoom ?: 0f).toInt()
  }

  /**
   * Evaluates to null while the map is not ready, and the requested span is not remembered.
   */
  fun setAreaDistanceMeter(meter: Int) = googleMap?.moveCamera(CameraUpdateFactory.zoomTo(transformMeterToZoomLevel(meter.toDouble())))

  /**
   * Removing the old marker first keeps at most one center marker, placed at the stored center
   * rather than the current camera target.
   */
  fun setCenterMarker(resId: Int, anchor: Pair<Float, Float>? = null) {
    centerMarker?.remove()
    centerMarker = googleMap?.addMarker(MarkerOptions().apply {
      position(center)
      icon(BitmapDescriptorFactory.fromResource(resId))
      if (anchor != null) this.anchor(anchor.first, anchor.second)
    })
  }

  fun addMarker(resId: Int, latlng: LatLng, title: String? = null, snippet: String? = null, anchor: Pair<Float, Float>? = null): Marker? {
    return googleMap?.addMarker(MarkerOptions().apply {
      position(latlng)
      icon(BitmapDescriptorFactory.fromResource(resId))
      this.title(title)
      this.snippet(snippet)
      if (anchor != null) this.anchor(anchor.first, anchor.second)
    })
  }

  fun removeMarker(marker: Marker) {
    marker.remove()
  }

  fun setOnCameraChangeListener(listener: (LatLng) -> Unit) = googleMap?.setOnCameraChangeListener { listener(it.target) }
  /**
   * Shares the camera-change listener slot with setOnCameraChangeListener, so setting either one
   * replaces the other.
   */
  fun setOnAreaDistanceChangeListener(listener: (Int) -> Unit) = googleMap?.setOnCameraChangeListener { p -> listener(transformZoomLevelToMeter(p.zoom).toInt()) }
  fun setOnMapClickListener(listener: (LatLng) -> Unit) = googleMap?.setOnMapClickListener { listener(it) }
  /**
   * Returning false keeps the map's default marker-tap behavior after the listener runs.
   */
  fun setOnMarkerClickListener(listener: (Marker) -> Unit) = googleMap?.setOnMarkerClickListener { m -> listener(m); false }
  fun setOnMarkerInfoClickListener(listener: (Marker) -> Unit) = googleMap?.setOnInfoWindowClickListener { m -> listener(m) }

  fun setMyLocationEnabled(enabled: Boolean) {
    this.googleMap?.isMyLocationEnabled = enabled
  }

  fun getUiSettings(): UiSettings? {
    return this.googleMap?.uiSettings
  }

  /**
   * Adds the label only if none is shown; any hide call removes the current label and clears the
   * field so a later show builds a new one.
   */
  fun showLocationUpdatingIndicator(show: Boolean) {
    if (show && loadingTextView == null) {
      loadingTextView = TextView(context).apply {
        textSize = 16f
        setBackgroundResource(R.drawable.raltetro_popup_view)
        alpha = 0.7f
        text = Resource.loadString(R.string.location_updating)
        padding = dip(8)
        layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent).apply {
          gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
          margin = dip(16)
        }
      }
      addView(loadingTextView)
    } else {
      removeView(loadingTextView)
      loadingTextView = null
    }
  }
}
