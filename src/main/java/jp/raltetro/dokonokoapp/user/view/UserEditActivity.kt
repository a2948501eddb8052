/*
 * Builds a scrollable profile-editing screen in code with Anko and forwards every user action and
 * lifecycle callback to a UserEditPresenter made from the EditingUser carried by the launching
 * intent. The presenter drives the screen back through bind, which fills every field once, and
 * through update, showProgress and showFeedBack. Typing in the name or introduction field
 * refreshes a remaining-character counter and passes the text to the presenter. A lite map preview
 * is created the first time coordinates arrive and is only recentered after that. The Done menu
 * item commits the edit, and back navigation happens only when the presenter allows it.
 */
package jp.raltetro.dokonokoapp.user.view

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.map.view.RaltetroMapView
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.user.model.EditingUser
import jp.raltetro.dokonokoapp.user.presenter.UserEditPresenter
import jp.raltetro.dokonokoapp.view.KeyValueTextView
import jp.raltetro.dokonokoapp.view.ModalActivity
import jp.raltetro.dokonokoapp.view.RoundedButton
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addRipple
import jp.raltetro.dokonokoapp.view.util.progress
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import org.jetbrains.anko.*
import org.parceler.Parcels
import java.io.File

class UserEditActivity : ModalActivity() {

    companion object {

        /**
         * onCreate reads this key and unwraps it with Parcels, so callers must put a
         * Parcels-wrapped EditingUser under it.
         */
        val EXTRA_EDITING_USER = "editingUser"

        /**
         * The counter under the name field shows this limit minus the current length, so 35 typed
         * characters display 5.
         */
        private val LIMIT_NAME_COUNT = 40

        /**
         * Same counting rule as the name limit; an empty introduction displays 250.
         */
        private val LIMIT_INTRODUCTION_COUNT = 250
    }

    private val strings = Resource

    private lateinit var presenter: UserEditPresenter

    private lateinit var avaterImageView: URLImageView

    private lateinit var nameEditText: KeyValueTextView

    private lateinit var nameCountTextView: TextView

    private lateinit var introductionEditText: KeyValueTextView

    private lateinit var introductionCountTextView: TextView

    private lateinit var placeTextView: KeyValueTextView

    private lateinit var mapContainer: FrameLayout

    /**
     * Stays null until coordinates first appear; update uses this null check to choose between
     * recentering the map and creating it.
     */
    private var mapView: RaltetroMapView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val source = Parcels.unwrap<EditingUser>(intent.getParcelableExtra(EXTRA_EDITING_USER))

        // The presenter must exist before the layout is built, because the click and text
        // listeners below call it.
        presenter = UserEditPresenter(source)

        frameLayout {
            backgroundColor = android.graphics.Color.WHITE
            scrollView {
                verticalLayout {
                    // The container takes focus itself so no text field is focused when the screen
                    // opens.
                    isFocusable = true
                    isFocusableInTouchMode = true
                    requestFocus()
                    setPadding(dip(8), dip(8), dip(8), dip(8))
                    // Both the avatar image and the "edit" label below call onEditAvatar, so
                    // either one starts the avatar change.
                    avaterImageView = ankoView({ URLImageView(it) }) {
                        setPlaceholder(R.drawable.raltetro_user_avatar_placeholder)
                        addRipple()
                        setOnClickListener {
                            presenter.onEditAvatar()
                        }
                    }.lparams(dip(64), dip(64)) {
                        gravity = Gravity.CENTER_HORIZONTAL
                        setMargins(0, dip(8), 0, dip(8))
                    }
                    textView {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                        textColor = ContextCompat.getColor(context, R.color.blue)
                        addRipple(false)
                        setOnClickListener {
                            presenter.onEditAvatar()
                        }
                        setText(R.string.edit)
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.CENTER_HORIZONTAL
                        setMargins(0, 0, 0, dip(16))
                    }
                    frameLayout {
                        nameEditText = ankoView({ KeyValueTextView(it, true) }) {
                            title = strings.loadString(R.string.user_edit_name)
                            setIsSingleLine(true)
                            // The listener reads nameCountTextView, which is assigned just below.
                            // This works because the lambda runs only on later text changes, after
                            // the assignment.
                            setOnTextChangeListener { text ->
                                nameCountTextView.text = (LIMIT_NAME_COUNT - text.length).toString()
                                presenter.onEditingName(text.toString())
                            }
                        }.lparams(matchParent, wrapContent)
                        // The counter starts at the full limit, which matches an empty field.
                        nameCountTextView = textView {
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                            textColor = Color.GRAY
                            text = LIMIT_NAME_COUNT.toString()
                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.RIGHT
                            setMargins(0, dip(8), dip(8), 0)
                        }
                    }.lparams(matchParent, wrapContent) {
                        setMargins(0, dip(16), 0, 0)
                    }
                    frameLayout {
                        introductionEditText = ankoView({ KeyValueTextView(it, true) }) {
                            title = strings.loadString(R.string.user_edit_introduction)
                            setPlaceholder(strings.loadString(R.string.user_edit_introduction_placeholder))
                            setOnTextChangeListener { text ->
                                introductionCountTextView.text = (LIMIT_INTRODUCTION_COUNT - text.length).toString()
                                presenter.onEditingIntroduction(text.toString())
                            }
                        }.lparams(matchParent, wrapContent)
                        introductionCountTextView = textView {
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                            textColor = Color.GRAY
                            text = LIMIT_INTRODUCTION_COUNT.toString()
                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.RIGHT
                            setMargins(0, dip(8), dip(8), 0)
                        }
                    }.lparams(matchParent, wrapContent)
                    placeTextView = ankoView({ KeyValueTextView(it) }) {
                        title = strings.loadString(R.string.user_edit_place)
                        setPlaceholder(strings.loadString(R.string.user_edit_place_placeholder))
                        setOnClickListener { _: TextView ->
                            presenter.onEditPlace()
                        }
                    }.lparams(matchParent, wrapContent) {
                        setMargins(0, dip(16), 0, 0)
                    }
                    // The vertical layout's padding was set above, so the map spans the content
                    // width. For example, a 1080 px screen with 24 px padding per side gives 1032
                    // px wide and 1032 / 16 * 9 = 580.5, truncated to 580 px high.
                    val mapWidth = ScreenInfo.width - paddingLeft - paddingRight
                    // The container holds a centered pin image and stays hidden until bind or
                    // update supplies coordinates. The map view is then inserted at index 0, so it
                    // draws beneath the pin.
                    mapContainer = frameLayout {
                        imageView {
                            setImageResource(R.drawable.raltetro_map_pin)
                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.CENTER
                        }
                        visibility = View.GONE
                    }.lparams(mapWidth, (mapWidth / 16.0f * 9.0f).toInt()) {
                        // 16:9 map preview
                    }
                    ankoView({ RoundedButton(it) }) {
                        textColor = ContextCompat.getColor(this@UserEditActivity, R.color.blue)
                        setPadding(dip(32), 0, dip(32), 0)
                        setOnClickListener {
                            presenter.onClickAboutPlace()
                        }
                        setText(R.string.user_edit_about_place)
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.CENTER_HORIZONTAL
                        margin = dip(16)
                    }
                }.lparams(matchParent, wrapContent)
            }.lparams(matchParent, matchParent)
        }

        title = strings.loadString(R.string.edit_profile)

        // This runs last, after every lateinit view is assigned, so the presenter can call bind or
        // update without hitting an uninitialized field.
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
        super.onDestroy()
        presenter.viewDisposed()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code and grant results reach the presenter; the permission names are
        // dropped.
        presenter.onReceivePermissionResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The presenter matches requestCode itself, so results from any screen started here, such
        // as the place or avatar picker, arrive at this one entry point.
        presenter.onReceiveResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.done -> {
                // Returning true marks the item as handled; any other item falls through to the
                // superclass.
                presenter.onCommitEdit()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // When the presenter refuses, the back press is consumed and the screen stays open.
        if (presenter.canBack()) {
            super.onBackPressed()
        }
    }

    fun bind(user: EditingUser) {
        // bind treats avatarIconPath as a URL, while update treats it as a local file path.
        avaterImageView.loadUrl(user.avatarIconPath)
        nameEditText.setValue(user.name)
        introductionEditText.setValue(user.introduction)
        placeTextView.setValue(user.place)
        // The map appears only when both coordinates are present. The !! calls are needed because
        // properties of another class are not smart-cast after the null check.
        if (user.latitude != null && user.longitude != null) {
            mapContainer.visibility = View.VISIBLE
            mapView = createMapView(LatLng(user.latitude!!.toDouble(), user.longitude!!.toDouble()))
            // Inserting at index 0 keeps the pin image, added earlier, drawn on top of the map.
            mapContainer.addView(mapView, 0)
        }
    }

    fun update(user: EditingUser) {
        // Fields that are null in the update leave the current display unchanged, so only changed
        // values need to be set.
        if (user.avatarIconPath != null) {
            // The path is wrapped as a file Uri, which assumes the presenter supplies a local file
            // such as a picked or cropped image.
            avaterImageView.setImageURI(Uri.fromFile(File(user.avatarIconPath!!)))
        }
        if (user.place != null) {
            placeTextView.setValue(user.place)
        }
        if (user.latitude != null && user.longitude != null) {
            // Copying the mutable property to a local val allows the smart cast and avoids
            // creating a second map view.
            val currentMapView = mapView
            if (currentMapView != null) {
                currentMapView.setCenter(LatLng(user.latitude!!.toDouble(), user.longitude!!.toDouble()))
            } else {
                // The first coordinates that arrive through update show the container, just as
                // bind would.
                mapContainer.visibility = View.VISIBLE
                mapView = createMapView(LatLng(user.latitude!!.toDouble(), user.longitude!!.toDouble()))
                mapContainer.addView(mapView, 0)
            }
        }
    }

    fun showProgress(show: Boolean) {
        // Delegates to the shared progress helper; the presenter calls this around long-running
        // work such as committing the edit.
        progress(show)
    }

    fun showFeedBack(msg: String) {
        // Shows the presenter's message as a toast.
        toast(msg)
    }

    private fun createMapView(center: LatLng): RaltetroMapView {
        // The view fills the 16:9 container sized in onCreate.
        return RaltetroMapView.createLiteMapView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            // onCreate(null) and onResume are called right away because the view is created after
            // the activity's own callbacks have run.
            onCreate(null)
            onResume()
            start {
                // The center and area are applied inside start's callback, once the map is ready,
                // with the visible area set to 2000 meters around the user's coordinates.
                setCenter(center)
                setAreaDistanceMeter(2000)
            }
        }
    }
}
