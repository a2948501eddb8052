/*
 * Drives the area screen: it tracks the device location, turns it into a locality title by reverse
 * geocoding, and loads area info and missing items around it within a distance set by the map's
 * zoom. The fragment is held weakly and every view call goes through getView, so callbacks that
 * arrive after the fragment is gone do nothing. Location updates run only while the area tab is
 * active and permission is granted. Tab and device events arrive over EventBus between viewStarted
 * and viewStopped. Two loading flags allow at most one area load and one missings load in flight
 * at a time.
 */
package jp.raltetro.dokonokoapp.usecase.area.presenter

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Handler
import com.google.android.gms.maps.model.LatLng
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.domain.AccountInteractor
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.book.view.BooksListActivity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.Missing
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.location.RaltetroGeocoder
import jp.raltetro.dokonokoapp.model.location.RaltetroLocationProvider
import jp.raltetro.dokonokoapp.model.permission.RaltetroPermissionResolver
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.module.geocoding.ReverseGeocoder
import jp.raltetro.dokonokoapp.module.location.FusedLocationProvider
import jp.raltetro.dokonokoapp.module.location.LocationProvider
import jp.raltetro.dokonokoapp.post.view.PostActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.root.model.TabId
import jp.raltetro.dokonokoapp.root.model.TabSelectionEvent
import jp.raltetro.dokonokoapp.root.view.MainActivity
import jp.raltetro.dokonokoapp.usecase.area.domain.AreaInteractor
import jp.raltetro.dokonokoapp.usecase.area.view.AreaFragment
import jp.raltetro.dokonokoapp.usecase.area.view.AreaPostsActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert

class AreaPresenter : PresenterLifecycle<AreaFragment> {
    private val interactor = AreaInteractor()

    private var geocoder: ReverseGeocoder? = null
    private var locationProvider: LocationProvider? = null

    private var ref: WeakReference<AreaFragment>? = null
    /**
     * True only after a TabSelectionEvent for the area tab; gates updateTitle and the restart of
     * updates in viewStarted.
     */
    private var isActive: Boolean = false

    private var locationPermissionResolver: RaltetroPermissionResolver? = null

    private var currentLocation: Location? = null
    /**
     * Distance in meters; every load and list screen receives half of it as the within value, so
     * the default 2000 sends 1000.
     */
    private var distanceMeter = Companion.DEFAULT_AREA_METER
    private var locality: String? = null

    /**
     * Each flag is set before its request and cleared in both the success and failure callbacks,
     * so a second load of the same kind is skipped while one is pending.
     */
    private var isLoadingAreas = false
    private var isLoadingMissings = false

    //================================================================
    // Lifecycle

    private fun getView() = ref?.get()

    override fun viewCreated(v: AreaFragment) {
        ref = WeakReference(v)

        // The `!!` throws if the fragment is not attached, so this must run while it has an
        // activity.
        val activity: Activity = v.activity!!

        locationPermissionResolver = RaltetroPermissionResolver.areaLocationPermissionResolver(activity, LOCATION_PERMISSION_REQUEST)

        locationProvider = RaltetroLocationProvider.instance()
        geocoder = RaltetroGeocoder.instance()
    }

    override fun viewStarted(v: AreaFragment) {
        updateZoomControls()
        // viewResumed restarts updates itself once a permission request was made.
        if (isActive && isPermissionGranted() && locationPermissionResolver?.hasRequested != true) {
            startUpdateLocation()
        }
        // Registered on every start and unregistered in viewStopped, so the subscribers below fire
        // only between start and stop.
        EventBus.getDefault().register(this)
    }

    override fun viewResumed() {
        locationPermissionResolver?.apply {
            // Acts only once a permission request has been made, such as on returning from the
            // permission dialog. Updates restart only if the main activity is showing the area
            // tab.
            if (hasRequested) {
                if (isPermissionGranted()) {
                    getView()?.setPermissionDeniedScreenVisible(false)
                    if ((getView()?.activity as? MainActivity)?.currentTab() == TabId.AREA) {
                        startUpdateLocation()
                        updateTitle()
                    }
                } else {
                    getView()?.setPermissionDeniedScreenVisible(true)
                }
            }
        }
    }

    override fun viewPaused() {}

    override fun viewStopped() {
        stopUpdateLocation()
        EventBus.getDefault().unregister(this)
    }

    /**
     * After this, location calls become no-ops and isPermissionGranted returns false until
     * viewCreated runs again.
     */
    fun viewDisposed() {
        stopUpdateLocation()
        locationPermissionResolver = null
        locationProvider = null
        geocoder = null
    }

    @Subscribe
    fun onEventMainThread(event: TabSelectionEvent) {
        if (event.tab == TabId.AREA) {
            isActive = true
            locationPermissionResolver?.apply {
                // Starts when permission is granted, or when it was never requested, in which case
                // startUpdateLocation asks for it. A request that was already denied is not
                // repeated on a tab switch.
                if (isPermissionGranted() || !hasRequested) {
                    startUpdateLocation()
                    updateTitle()
                }
            }
        } else {
            isActive = false
            stopUpdateLocation()

            // Saved so onMapReady can place the map there later; this stores null if no fix has
            // arrived yet.
            RaltetroPref.lastLocation = currentLocation
        }
    }

    @Subscribe
    fun onEventMainThread(event: FusedLocationProvider.LocationDisabledOnDeviceEvent) {
        getView()?.activity?.apply {
            alert {
                title(R.string.error_location_disabled_title)
                message(R.string.error_location_disabled)
                positiveButton(R.string.configure) {
                    getView()?.startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                negativeButton(R.string.cancel)
            }?.show()
        }
    }

    @Subscribe
    fun onEventMainThread(event: AccountInteractor.BlockingUserUpdatesEvent) {
        // The area data is reloaded with the current location and distance.
        load()
    }

    fun handlePermissionResult(requestCode: Int, results: IntArray) =
            locationPermissionResolver?.handlePermissionsResult(requestCode, results)

    //================================================================
    // Map

    fun onMapReady() {
        // The map always starts at the default distance, not at the current distanceMeter.
        getView()?.setAreaDistance(Companion.DEFAULT_AREA_METER)

        RaltetroPref.lastLocation?.apply {
            getView()?.setCurrentLocation(this)
        }
    }

    //================================================================
    // Area Card

    fun onZoomIn() {
        getView()?.apply {
            // distanceMeter is not changed here; it changes only when onViewScaleDistance is
            // called.
            setAreaDistance(distanceMeter - STEP_AREA_METER)
        }
    }

    fun onZoomOut() {
        getView()?.apply {
            setAreaDistance(distanceMeter + STEP_AREA_METER)
        }
    }

    //================================================================
    // Actions

    fun onViewRefresh() {
        // Both loads receive the same callback, and each load clears its flag before calling it,
        // so endRefresh runs once whichever load finishes second sees both flags cleared. With no
        // location both loads report false at once.
        if (!isLoadingAreas && !isLoadingMissings) {
            load {
                if (!isLoadingAreas && !isLoadingMissings) {
                    getView()?.endRefresh()
                }
            }
        } else {
            getView()?.endRefresh()
        }
    }

    fun onViewScaleDistance(meter: Int) {
        // Only a change of whole thousands counts: from 2000, a meter value of 2499 gives 2 == 2
        // and is ignored, while 3100 gives 3 != 2 and sets distanceMeter to 3000.
        if (distanceMeter / Companion.AREA_UPDATE_THRESHOLD != meter / Companion.AREA_UPDATE_THRESHOLD) {
            distanceMeter = meter / Companion.AREA_UPDATE_THRESHOLD * Companion.AREA_UPDATE_THRESHOLD
            updateTitle()
            updateZoomControls()
            load()
        }
    }

    fun onAreaBooksTap() {
        // Without a fix the books list is not opened at all.
        if (currentLocation != null) {
            getView()?.apply {
                startActivity(Intent(this@AreaPresenter.getView()?.activity, BooksListActivity::class.java)
                        .putExtra(BooksListActivity.EXTRA_LATLNG, LatLng(currentLocation!!.latitude, currentLocation!!.longitude))
                        .putExtra(BooksListActivity.EXTRA_WITHIN, distanceMeter / 2))
            }
        }
    }

    fun onBookTap(book: Book) {
        getView()?.apply {
            startActivity(Intent(this@AreaPresenter.getView()?.activity, BookActivity::class.java)
                            .putExtra(BookActivity.EXTRA_BOOK_ID, book.id)
                            .putExtra(BookActivity.EXTRA_BOOK_TYPE, book.type)
            )
        }
    }

    fun onAreaPostsTap() {
        val intent = Intent(getView()?.activity, AreaPostsActivity::class.java)

        // Unlike the books list, the posts screen opens even without a location, carrying only the
        // within extra.
        if (currentLocation != null) {
            intent.putExtra(AreaPostsActivity.EXTRA_LATLNG, LatLng(currentLocation!!.latitude, currentLocation!!.longitude))
        }

        intent.putExtra(AreaPostsActivity.EXTRA_WITHIN, distanceMeter / 2)

        getView()?.startActivity(intent)
    }

    fun onPostTap(post: Post) {
        getView()?.apply {
            startActivity(Intent(this@AreaPresenter.getView()?.activity, PostActivity::class.java)
                    .putExtra(PostActivity.EXTRA_POST_ID, post.postId)
            )
        }
    }

    fun onMissingTap(missing: Missing) {
        getView()?.apply {
            startActivity(Intent(this@AreaPresenter.getView()?.activity, BookActivity::class.java)
                    .putExtra(BookActivity.EXTRA_BOOK_ID, missing.book.id)
                    .putExtra(BookActivity.EXTRA_BOOK_TYPE, missing.book.type)
            )
        }
    }

    //================================================================
    // Logic

    fun startUpdateLocation() {
        // Shared by the already-granted path and the just-granted path of the permission request
        // below.
        val update = {
            getView()?.setPermissionDeniedScreenVisible(false)
            getView()?.showLocationUpdating(true)

            locationProvider?.startUpdateLocation { location ->
                getView()?.showLocationUpdating(false)

                this@AreaPresenter.currentLocation = location
                // The title updates later, whenever the geocoder answers, independently of the
                // load below.
                geocoder?.reverseGeocode(location) { locality ->
                    this@AreaPresenter.locality = locality
                    updateTitle()
                }

                getView()?.setCurrentLocation(location)

                // Every location fix schedules another load. One that arrives while a load of the
                // same kind is still pending is skipped by the loading flags.
                Handler().postDelayed({
                    load()
                }, 100)
            }
        }

        if (isPermissionGranted()) {
            update()
        } else {
            // On denial nothing happens here; viewResumed then shows the permission-denied screen.
            locationPermissionResolver?.requestPermission { granted ->
                if (granted) {
                    update()
                }
            }
        }
    }

    private fun stopUpdateLocation() = locationProvider?.stopUpdateLocation()

    fun updateTitle() {
        if (isActive) {
            if (locality != null) {
                // Integer division drops the remainder, so 3000 meters shows as "(3 KM)".
                getView()?.updateTitle(locality + " (" + distanceMeter / 1000 + " KM)")
            }
        }
    }

    //================================================================
    // Internal

    private fun updateZoomControls() {
        // With a minimum of 2000 and a maximum of 10000, zoom in is disabled at 2000 and zoom out
        // at 10000.
        getView()?.setZoomInEnabled(Companion.MIN_AREA_METER < distanceMeter)
        getView()?.setZoomOutEnabled(distanceMeter < Companion.MAX_AREA_METER)
    }

    /**
     * Also false once viewDisposed has cleared the resolver.
     */
    private fun isPermissionGranted() = locationPermissionResolver?.isPermissionGranted() ?: false

    /**
     * The callback is invoked twice, once by each load, with that load's own result.
     */
    private fun load(callback: ((Boolean) -> Unit)? = null) {
        loadAreaInfo(currentLocation, distanceMeter, callback)
        loadMissings(currentLocation, distanceMeter, callback)
    }

    private fun loadAreaInfo(location: Location?, within: Int?, callback: ((Boolean) -> Unit)? = null) {
        if (location != null && !isLoadingAreas) {
            isLoadingAreas = true

            // Passes half the distance as the within value, so 3000 sends 1500.
            interactor.loadAreaInfo(location, within?.div(2), {
                getView()?.bindAreasData(it)
                isLoadingAreas = false
                callback?.invoke(true)
            }, {
                getView()?.showError(R.string.error_get_areas)
                isLoadingAreas = false
                callback?.invoke(false)
            })
        } else {
            // The callback also gets false when the load is skipped because one is already
            // running.
            if (callback != null) {
                callback.invoke(false)
            }
        }
    }

    private fun loadMissings(location: Location?, within: Int?, callback: ((Boolean) -> Unit)? = null) {
        if (location != null && within != null && !isLoadingMissings) {
            isLoadingMissings = true

            interactor.loadMissings(location, within / 2, {
                getView()?.bindMissings(it)
                isLoadingMissings = false
                callback?.invoke(true)
            }, {
                getView()?.showError(R.string.error_get_missings)
                isLoadingMissings = false
                callback?.invoke(false)
            })
        } else {
            if (callback != null) {
                callback.invoke(false)
            }
        }
    }

    companion object {
        /**
         * The request code given to the resolver in viewCreated; handlePermissionResult forwards
         * results to the resolver with their request code. It is readable from outside but set
         * only here.
         */
        var LOCATION_PERMISSION_REQUEST = 1000
            private set
        /**
         * Distances in meters; DEFAULT equals MIN, so the zoom-in button starts disabled.
         */
        private var DEFAULT_AREA_METER = 2000
        private var MIN_AREA_METER = 2000
        private var MAX_AREA_METER = 10000
        private var STEP_AREA_METER = 2000
        private var AREA_UPDATE_THRESHOLD = 1000
    }
}
