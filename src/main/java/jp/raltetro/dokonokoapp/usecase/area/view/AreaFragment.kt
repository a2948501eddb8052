/*
 * Runs the area screen: a map with zoom buttons, horizontal lists of nearby books and nearby
 * posts, a list of missings, and a full-screen overlay shown when the location permission is
 * denied. Lifecycle callbacks are forwarded to one AreaPresenter and to the map view, and the
 * presenter drives the screen back through the public methods such as setCurrentLocation,
 * setAreaDistance, bindAreasData and endRefresh. The layout is built with Anko in ViewComponent,
 * which writes the fragment's lateinit view fields through ui.owner, so onCreateView must build it
 * before those fields are used. The map is created in code and placed into the map container. A
 * distance set before the map is ready is held in pendingExecution and applied once the map's
 * start callback runs.
 */
package jp.raltetro.dokonokoapp.usecase.area.view

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.maps.model.LatLng
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.domain.BlockFilter
import jp.raltetro.dokonokoapp.map.view.RaltetroMapView
import jp.raltetro.dokonokoapp.model.Areas
import jp.raltetro.dokonokoapp.model.Missing
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.root.view.MainView
import jp.raltetro.dokonokoapp.usecase.area.presenter.AreaPresenter
import jp.raltetro.dokonokoapp.view.RoundedButton
import org.jetbrains.anko.*
import org.jetbrains.anko.design.floatingActionButton
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.nestedScrollView
import org.jetbrains.anko.support.v4.swipeRefreshLayout

/**
 * エリア系のView
 */
class AreaFragment : Fragment() {

    /**
     * A single presenter is created with the fragment and shared by both adapters, every view
     * listener and all lifecycle forwarding, so it is the only target of user actions on this
     * screen.
     */
    val presenter = AreaPresenter()
    
    /**
     * These lateinit views are assigned only inside ViewComponent.createView through ui.owner;
     * reading any of them before onCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var swipeRefreshLayout : SwipeRefreshLayout
    private lateinit var contentView : NestedScrollView
    private lateinit var mapView : RaltetroMapView
    private lateinit var zoomInButton : FloatingActionButton
    private lateinit var zoomOutButton : FloatingActionButton
    private lateinit var nearbyBooksContainerView : RecyclerView
    /**
     * The adapter is created once with the fragment, so it outlives a recreated view and is
     * attached again to the new RecyclerView in onCreateView.
     */
    private val nearbyBooksViewAdapter = AreaTopBooksViewAdapter(presenter)
    private lateinit var nearbyPostsContainerView : RecyclerView
    private val nearbyPostsViewAdapter = AreaTopPostsViewAdapter(presenter)
    private lateinit var missingsContainerView : AreaMissingsView
    /**
     * Null whenever the overlay is not on screen; setPermissionDeniedScreenVisible relies on this
     * to avoid adding a second overlay or removing one that does not exist.
     */
    private var permissionScreen : View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewComponent = ViewComponent()
        // context!! throws if the fragment is not attached. This call must come first because it
        // assigns the view fields that are used below.
        val view = viewComponent.createView(AnkoContext.create(context!!, this))

        // onCreateView can run again on the same fragment instance, so a map from an earlier view
        // is destroyed before it is replaced.
        if (this::mapView.isInitialized) {
            this.mapView.onDestroy()
        }
        this.mapView = RaltetroMapView.createAreaMapView(this.context!!)
        this.mapView.onCreate(savedInstanceState)
        // Once the map is ready, the presenter is told first, then the scale listener is
        // registered, then any stored distance call is replayed and cleared so a later start
        // cannot apply it again.
        this.mapView.start {
            this.mapView.run {
                this@AreaFragment.presenter.onMapReady()
                this.setOnAreaDistanceChangeListener { this@AreaFragment.presenter.onViewScaleDistance(it) }
                // Only the last setAreaDistance call made before readiness is kept, because each
                // call overwrites the stored lambda.
                this@AreaFragment.pendingExecution?.invoke(this)
            }
            this.pendingExecution = null
        }

        viewComponent.mapContainer.apply {
            this.addView(this@AreaFragment.mapView, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // The map is added after the zoom buttons, so it would cover them; bringing both
            // buttons to the front keeps them clickable above the map.
            this.bringChildToFront(this@AreaFragment.zoomInButton)
            this.bringChildToFront(this@AreaFragment.zoomOutButton)
        }

        // The adapters are attached only after createView has assigned the RecyclerView fields.
        this.nearbyBooksContainerView.adapter = this.nearbyBooksViewAdapter
        this.nearbyPostsContainerView.adapter = this.nearbyPostsViewAdapter

        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter receives the fragment only after the view tree exists, so its calls back
        // into the fragment find every view field set.
        this.presenter.viewCreated(this)
    }

    override fun onStart() {
        super.onStart()
        this.presenter.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()
        this.presenter.viewResumed()
        // The map view must receive its own resume and pause calls, in step with the fragment.
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        this.presenter.viewPaused()
        mapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        this.presenter.viewStopped()
    }

    override fun onDestroy() {
        // The presenter is disposed before the map is destroyed, and super is called last.
        this.presenter.viewDisposed()
        this.mapView.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // The map saves its state into the same bundle that onCreateView later passes to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * This is not a framework override; the caller must pass the permission result here, and
     * requestCode and result are handed to the presenter unchanged.
     */
    fun onPermissionsResult(requestCode: Int, result: IntArray) {
        this.presenter.handlePermissionResult(requestCode, result)
    }

    //-------------------------------------------------------------------------

    // ロケーション更新中のインジケータを表示・非表示する
    fun showLocationUpdating(show: Boolean) {
        this.mapView.showLocationUpdatingIndicator(show)
    }

    // 現在地を地図の中心に設定し、中心マーカーを表示する
    fun setCurrentLocation(location: Location) {
        this.mapView.apply {
            this.setCenter(LatLng(location.latitude, location.longitude))
            this.setCenterMarker(R.drawable.raltetro_map_center, Pair(0.5f, 0.5f))
        }
    }

    // エリア距離(メートル)を地図に設定する。地図の準備前なら準備完了時に実行する。
    private var pendingExecution : ((RaltetroMapView) -> Unit)? = null
    /**
     * If the map is not ready, calls of 500 and then 1000 leave only 1000, which is applied in the
     * start callback.
     */
    fun setAreaDistance(meter: Int) {
        if (this.mapView.isReady) {
            this.mapView.setAreaDistanceMeter(meter)
        } else {
            // The lambda uses the map passed to it when it is replayed, not the field as it is
            // now.
            this.pendingExecution = { mapView -> mapView.setAreaDistanceMeter(meter) }
        }
    }

    fun setZoomInEnabled(enabled: Boolean) {
        this.zoomInButton.isEnabled = enabled
        // SRC_IN recolours the icon only: black while enabled and light gray while disabled.
        this.zoomInButton.setColorFilter(if (enabled) Color.BLACK else Color.LTGRAY, PorterDuff.Mode.SRC_IN)
    }

    fun setZoomOutEnabled(enabled: Boolean) {
        this.zoomOutButton.isEnabled = enabled
        this.zoomOutButton.setColorFilter(if (enabled) Color.BLACK else Color.LTGRAY, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Evaluates to null and sets nothing when the host activity is not a MainView.
     */
    fun updateTitle(title: String) = (this.activity as? MainView)?.setTitle(title)

    fun bindAreasData(data: Areas) {
        val blockFilter = BlockFilter()
        // Each list is passed through BlockFilter with a user id selector, and a null userId is
        // passed on as 0. The whole list is replaced, so a full notifyDataSetChanged is used.
        this.nearbyBooksViewAdapter.items = blockFilter.exec(data.books) { it.userId?.toLong() ?: 0 }
        this.nearbyBooksViewAdapter.notifyDataSetChanged()

        this.nearbyPostsViewAdapter.items = blockFilter.exec(data.posts) { it.userId?.toLong() ?: 0 }
        this.nearbyPostsViewAdapter.notifyDataSetChanged()
    }

    fun bindMissings(data: List<Missing>) {
        this.missingsContainerView.bindMissings(data)
    }

    fun showError(resId: Int) {
        // activity!! throws if the fragment is detached when an error arrives.
        this.activity!!.toast(resId)
    }

    fun endRefresh() {
        // This is the only place the pull-to-refresh spinner started by the user is turned off.
        this.swipeRefreshLayout.isRefreshing = false
    }

    fun setPermissionDeniedScreenVisible(visible: Boolean) {
        // The overlay is added on top of the fragment's root FrameLayout at full size, so it
        // covers all content. A repeated show or hide does nothing, and nothing is added if the
        // root is not a ViewGroup.
        if (visible && this.permissionScreen == null) {
            this.permissionScreen = PermissionDeniedViewComponent().createView(
                    AnkoContext.create(this.context!!, this@AreaFragment))

            (this.view as? ViewGroup)?.addView(
                    this.permissionScreen,
                    FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT))
        } else if (!visible && this.permissionScreen != null) {
            (this.view as? ViewGroup)?.removeView(this.permissionScreen)
            this.permissionScreen = null
        }
    }

    //-------------------------------------------------------------------------
    internal class ViewComponent : AnkoComponent<AreaFragment> {

        /**
         * Assigned while the layout is built, then read by onCreateView to insert the map view.
         */
        lateinit var mapContainer: FrameLayout

        override fun createView(ui: AnkoContext<AreaFragment>) : View {
            return with(ui) { frameLayout {
                backgroundColor = Color.WHITE

                // A pull gesture only notifies the presenter; the spinner stays visible until
                // endRefresh is called.
                ui.owner.swipeRefreshLayout = swipeRefreshLayout {
                    this.setOnRefreshListener {
                        ui.owner.presenter.onViewRefresh()
                    }

                    ui.owner.contentView = nestedScrollView {
                        verticalLayout {
                            // The bottom padding keeps the last items clear of the bottom of the
                            // app.
                            this.setPadding(0, 0, 0, dimen(R.dimen.app_bottom_padding))

                            // 地図エリア
                            mapContainer = frameLayout {
                                ui.owner.zoomInButton = floatingActionButton {
                                    this.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
                                    this.rippleColor = Color.GRAY
                                    this.scaleType = ImageView.ScaleType.CENTER
                                    this.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_black_24dp))
                                    this.setOnClickListener { ui.owner.presenter.onZoomIn() }
                                }.lparams(dip(40), dip(40)) {
                                    gravity = Gravity.RIGHT or Gravity.BOTTOM
                                    setMargins(0, 0, dip(8), dip(56))
                                }

                                ui.owner.zoomOutButton = floatingActionButton {
                                    this.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
                                    this.rippleColor = Color.GRAY
                                    this.scaleType = ImageView.ScaleType.CENTER
                                    this.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_remove_black_24dp))
                                    this.setOnClickListener { ui.owner.presenter.onZoomOut() }
                                }.lparams(dip(40), dip(40)) {
                                    gravity = Gravity.RIGHT or Gravity.BOTTOM
                                    setMargins(0, 0, dip(8), dip(8))
                                }
                            }.lparams(matchParent, dip(200))


                            // The books and posts headers are selectable and open their full lists
                            // through the presenter; the missings header is not selectable and has
                            // no listener.
                            addView(AreaComponentHeaderView(context).apply {
                                this.setIsSelectable(true)
                                this.setOnClickListener { ui.owner.presenter.onAreaBooksTap() }
                                this.setText(R.string.area_nearby_books)
                            })

                            ui.owner.nearbyBooksContainerView = recyclerView {
                                this.layoutManager =
                                    LinearLayoutManager(context).apply {
                                        // Both nearby lists scroll horizontally inside the
                                        // vertical scroll view.
                                        this.orientation = LinearLayoutManager.HORIZONTAL
                                    }
                            }

                            addView(AreaComponentHeaderView(context).apply {
                                this.setIsSelectable(true)
                                this.setOnClickListener { ui.owner.presenter.onAreaPostsTap() }
                                this.setText(R.string.area_nearby_posts)
                            })

                            ui.owner.nearbyPostsContainerView = recyclerView {
                                layoutManager =
                                        LinearLayoutManager(context).apply {
                                            this.orientation = LinearLayoutManager.HORIZONTAL
                                        }
                            }

                            addView(AreaComponentHeaderView(context).apply {
                                this.setIsSelectable(false)
                                this.setText(R.string.area_missings)
                            })

                            // AreaMissingsView is not an Anko builder, so it is added to the
                            // vertical layout by hand. It gets the same presenter, so its actions
                            // reach the fragment's presenter.
                            ui.owner.missingsContainerView = AreaMissingsView(context).apply {
                                this.setPresenter(ui.owner.presenter)
                                this@verticalLayout.addView(this)
                            }

                        }.lparams(matchParent, wrapContent)
                    }.lparams(matchParent, matchParent)
                }.lparams(matchParent, matchParent)
            } }
        }
    }

    //-------------------------------------------------------------------------

    internal class PermissionDeniedViewComponent : AnkoComponent<AreaFragment> {

        override fun createView(ui: AnkoContext<AreaFragment>): View {
            return with(ui) { verticalLayout {
                this.backgroundColor = Color.WHITE
                // The empty click listener consumes taps so they do not reach the content
                // underneath; disabling sound effects stops a click sound on those taps.
                this.setOnClickListener {  /* Do Nothing */  }
                this.isSoundEffectsEnabled = false
                this.padding = dimen(R.dimen.signup_popup_padding)

                textView {
                    this.setTextColor(Color.BLACK)
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                    this.gravity = Gravity.CENTER
                    // The message is built from a template filled with two strings, the permission
                    // target and the purpose.
                    this.text = Resource.loadString(R.string.permission_request,
                            Resource.loadString(R.string.permission_target_location),
                            Resource.loadString(R.string.permission_purpose_area))
                }.lparams(matchParent, wrapContent) {
                    this.setMargins(dip(32), dip(6), dip(32), 0)
                    this.gravity = Gravity.CENTER_HORIZONTAL
                }

                // The image is centred horizontally with 38dp margins above and below.
                imageView {
                    setImageResource(R.drawable.raltetro_touroku_cat)
                }.lparams(wrapContent, wrapContent) {
                    this.gravity = Gravity.CENTER_HORIZONTAL
                }.lparams(wrapContent, wrapContent) {
                    this.setMargins(0, dip(38), 0, dip(38))
                    this.gravity = Gravity.CENTER_HORIZONTAL
                }

                // RoundedButton is built by hand and added to the layout; tapping it asks the
                // presenter to start updating the location.
                RoundedButton(context).apply {
                    this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                    this.setOnClickListener { ui.owner.presenter.startUpdateLocation() }
                    setText(R.string.grant)
                    this@verticalLayout.addView(this)
                }.lparams(matchParent, wrapContent) {
                    setMargins(dip(32), 0, dip(32), dip(10))
                }

            } }
        }
    }

    //-------------------------------------------------------------------------
    companion object {
        /**
         * This request code is kept in the companion object so other classes can use it;
         * onPermissionsResult passes requestCode on unchanged, so matching it against this value
         * is left to the presenter.
         */
        val LOCATION_PERMISSION_REQUEST : Int = 1000
    }
}
