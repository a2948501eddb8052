/*
 * Builds the camera screen in code: a toolbar at the top, a square preview under it, a grid
 * overlay, a translucent tool row, and a bottom control area with the library, shoot and mode
 * buttons and a thin recording bar. Every tap is passed to the presenter. The presenter then calls
 * the public methods back to change icons and visibility, so this view only draws the state it is
 * given. connectToCamera starts the preview surface, resetPreview swaps that surface for a new
 * one, and flashButtonShown remembers the flash choice so it can be restored when the tool row is
 * shown again.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.photo.model.RaltetroCamera
import jp.raltetro.dokonokoapp.photo.presenter.CameraPresenter
import jp.raltetro.dokonokoapp.view.util.addRipple
import jp.raltetro.dokonokoapp.view.util.ScreenInfo

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.withAlpha
import org.jetbrains.anko.wrapContent

/**
 * カメラコントロールビュー
 */
class CameraControlView(context: Context, private val presenter: CameraPresenter) : RelativeLayout(context) {

    private lateinit var toolbar: Toolbar
    private lateinit var surfaceParentView: FrameLayout
    private lateinit var surfaceView: CameraSurface
    private lateinit var gridGuideView: GridGuideView
    private lateinit var gridGuideButton: ImageButton
    private lateinit var cameraChangeButton: ImageButton
    private lateinit var flashModeButton: ImageButton
    private lateinit var cameraToolsView: LinearLayout
    private lateinit var controlView: RelativeLayout
    private lateinit var shootButton: ImageButton
    private lateinit var modeButton: ImageButton
    private lateinit var libraryButton: ImageButton

    /** レック進行状況表示View */
    private var recProgressView: View? = null

    /** Whether the flash button is shown while in camera mode */
    private var flashButtonShown = true

    /**
     * Sizes depend on ScreenInfo. The header, square preview, tool row and control area together
     * take the full screen height.
     */
    init {
        val headerHeight = dimen(R.dimen.camera_header_height)
        // Using the screen width as the preview height makes the preview region square.
        val previewHeight = ScreenInfo.width
        val cameraToolsHeight = dimen(R.dimen.camera_tools_height)

        // Header
        toolbar = Toolbar(context).apply {
            id = R.id.camera_header_view
            backgroundColor = ContextCompat.getColor(context, R.color.cameraBackground)
            layoutParams = RelativeLayout.LayoutParams(matchParent, headerHeight)
            navigationIcon = ContextCompat.getDrawable(context, R.drawable.raltetro_close_white)
            setNavigationOnClickListener {
                presenter.onClose()
            }
        }

        // PreView (Flexible. Hasn't corect View.width/height until layout complete.)
        surfaceParentView = FrameLayout(context).apply {
            clipChildren = true
            id = R.id.camera_surface_parent_view
            // The preview container is taller than the square by the tool row's height, so the
            // picture continues under the translucent tool row that is added later and drawn on
            // top of it.
            layoutParams = RelativeLayout.LayoutParams(previewHeight, previewHeight + cameraToolsHeight).apply {
                addRule(BELOW, R.id.camera_header_view)
            }
            surfaceView = CameraTextureView(context, presenter).apply {
                id = R.id.camera_surface_view
                layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
            }
            // addView needs a View, but the field has the CameraSurface type, so it is cast here
            // and again in resetPreview.
            addView(surfaceView as View)
        }

        // The grid is only as tall as the square preview, so its lines do not reach into the area
        // behind the tool row.
        gridGuideView = GridGuideView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(matchParent, previewHeight).apply {
                addRule(BELOW, R.id.camera_header_view)
            }
        }

        // Control Tools
        cameraToolsView = LinearLayout(context).apply {
            backgroundColor = Color.GRAY.withAlpha(127)
            gravity = Gravity.CENTER
            // The three tool buttons each have weight 1, so the row splits its width among the
            // buttons that are not GONE.
            gridGuideButton = imageButton {
                backgroundColor = Color.TRANSPARENT
                addRipple(false)
                layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    gravity = Gravity.CENTER
                    weight = 1.0f
                }
                setOnClickListener {
                    presenter.onGridGuideTap()
                }
                imageResource = R.drawable.raltetro_camera_grid_off
            }

            cameraChangeButton = imageButton {
                backgroundColor = Color.TRANSPARENT
                addRipple(false)
                layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    gravity = Gravity.CENTER
                    weight = 1.0f
                }
                setOnClickListener {
                    presenter.onCameraChange()
                }
                imageResource = R.drawable.raltetro_camera_change
            }

            flashModeButton = imageButton {
                backgroundColor = Color.TRANSPARENT
                addRipple(false)
                layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    gravity = Gravity.CENTER
                    weight = 1.0f
                }
                setOnClickListener {
                    presenter.onFlashModeTap()
                }
                // This starts on the auto icon until updateFlashButtonState sets the real mode.
                imageResource = R.drawable.raltetro_camera_flash_auto
            }
            // ABOVE the control view places this row just under the square preview, because the
            // control view's height is whatever is left of the screen.
            layoutParams = RelativeLayout.LayoutParams(matchParent, cameraToolsHeight).apply {
                addRule(ABOVE, R.id.camera_control_view)
            }
        }

        // Control
        controlView = RelativeLayout(context).apply {
            id = R.id.camera_control_view
            backgroundColor = ContextCompat.getColor(context, R.color.cameraBackground)
            // For example, with a screen of 1080x1920, a header of 168 and a tool row of 144, the
            // preview is 1080 and this area is 1920-168-144-1080 = 528 px.
            layoutParams = RelativeLayout.LayoutParams(
                    matchParent,
                    ScreenInfo.height - headerHeight - cameraToolsHeight - previewHeight
            ).apply {
                addRule(ALIGN_PARENT_BOTTOM)
            }
        }

        shootButton = ImageButton(context).apply {
            id = R.id.camera_shoot_image_button
            // RippleDrawable exists only from Lollipop, so older devices get the plain image
            // without the press ripple.
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                setImageDrawable(RippleDrawable(
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimaryDark)),
                        ContextCompat.getDrawable(context, R.drawable.raltetro_camera_shoot),
                        null
                ))
            } else {
                imageResource = R.drawable.raltetro_camera_shoot
            }
            backgroundColor = Color.TRANSPARENT
            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                // Centred in the control area; the mode button is placed by its id, and both side
                // buttons take their margins from this centre.
                addRule(CENTER_IN_PARENT)
            }
            setOnClickListener {
                presenter.onShoot()
            }
        }

        modeButton = ImageButton(context).apply {
            id = R.id.camera_mode_image_button
            imageResource = R.drawable.raltetro_video_camera
            backgroundColor = Color.TRANSPARENT
            padding = dip(24)
            scaleType = ImageView.ScaleType.CENTER
            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                addRule(CENTER_VERTICAL)
                addRule(RIGHT_OF, R.id.camera_shoot_image_button)
                // This centres the button in the gap to the right of the shoot button. paddingLeft
                // and paddingRight are this button's 24dp padding, set above. For example, width
                // 1080, shoot size 200, mode width 72 and padding 72 each give a gap of 540-100 =
                // 440, a button width of 216 and a margin of (440-216)/2 = 112.
                setMargins((ScreenInfo.width / 2
                        - dimen(R.dimen.camera_shoot_button_size)/2
                        - dimen(R.dimen.camera_mode_button_width)
                        - paddingLeft - paddingRight) / 2, 0, 0, 0)
            }
            setOnClickListener {
                presenter.onModeChange()
            }
            // Below API 18 the mode button is removed, so the screen stays in photo mode.
            if (Build.VERSION.SDK_INT < 18) { // TODO 18(JELLY_BEAN_MR2)以降しか動画撮影はサポートしない
                visibility = View.GONE
            }
        }

        libraryButton = ImageButton(context).apply {
            id = R.id.camera_library_image_button
            imageResource = R.drawable.ic_photo_library_white_36dp
            backgroundColor = Color.TRANSPARENT
            padding = dip(16)
            scaleType = ImageView.ScaleType.CENTER
            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                addRule(CENTER_VERTICAL)
                // There is no RIGHT_OF rule here, so the margin is measured from the parent's left
                // edge. This mirrors the mode button into the gap left of the shoot button, using
                // the 16dp padding.
                setMargins((ScreenInfo.width / 2
                        - dimen(R.dimen.camera_shoot_button_size)/2
                        - dimen(R.dimen.camera_library_button_width)
                        - paddingLeft - paddingRight) / 2, 0, 0, 0)
            }
            setOnClickListener {
                presenter.onOpenPhotoDocument()
            }
            // Nothing in this class makes the library button visible again.
            visibility = View.GONE
        }

        // REC Progress
        recProgressView = View(context).apply {
            // The bar starts INVISIBLE and is shown only while startRecProgress runs.
            visibility = View.INVISIBLE
            backgroundColor = ContextCompat.getColor(context, R.color.red)
            layoutParams = RelativeLayout.LayoutParams(matchParent, dip(3)).apply {
                addRule(ALIGN_PARENT_TOP)
            }
        }

        controlView.apply {
            addView(libraryButton)
            addView(shootButton)
            addView(modeButton)
            // The progress bar is added last, so it draws over the buttons along the top 3dp of
            // the control area.
            addView(recProgressView)
        }

        // Order decides drawing: later children draw on top. The grid covers the preview, and the
        // tool row covers the lower part of the preview container.
        addView(surfaceParentView)
        addView(gridGuideView)
        addView(toolbar)
        addView(controlView)
        addView(cameraToolsView)
    }

    fun connectToCamera() {
        // The switch button is shown only when both a front and a rear camera exist. GONE takes it
        // out of the weighted row, so the other buttons share its width.
        cameraChangeButton.visibility = if (RaltetroCamera.hasFrontCamera && RaltetroCamera.hasRearCamera) View.VISIBLE else View.GONE
        // The surface does the actual camera connection; this view only updates the button first.
        surfaceView.connectToCamera()
    }

    fun resetPreview() {
        // Replace the preview surface with a freshly created one
        surfaceParentView.removeView(surfaceView as View)
        // The new surface reuses the same id and fill-parent params, so the container's layout
        // does not change.
        surfaceView = CameraTextureView(context, presenter).apply {
            id = R.id.camera_surface_view
            layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
            invalidate()
            requestLayout()
        }
        surfaceParentView.addView(surfaceView as View)
    }

    fun disconnectFromCamera() {
        // This does nothing when RaltetroCamera has no device. The preview surface itself is left
        // in place.
        RaltetroCamera.device?.stopPreview()
    }

    fun changeMode(mode: RaltetroCamera.Mode) {
        // Each branch sets the shoot icon for the current mode. The mode button shows the other
        // mode's icon, because it is the target of the next tap.
        when (mode) {
            RaltetroCamera.Mode.CAMERA -> {
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    shootButton.setImageDrawable(RippleDrawable(
                            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimaryDark)),
                            ContextCompat.getDrawable(context, R.drawable.raltetro_camera_shoot),
                            null
                    ))
                } else {
                    shootButton.setImageResource(R.drawable.raltetro_camera_shoot)
                }
                modeButton.setImageResource(R.drawable.raltetro_video_camera)
                // Going back to camera mode brings back the tool row and applies the camera and
                // flash visibility rules again.
                setCameraToolsHidden(false)
            }
            RaltetroCamera.Mode.VIDEO -> {
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    shootButton.setImageDrawable(RippleDrawable(
                            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimaryDark)),
                            ContextCompat.getDrawable(context, R.drawable.raltetro_camera_record),
                            null
                    ))
                } else {
                    shootButton.setImageResource(R.drawable.raltetro_camera_record)
                }
                modeButton.setImageResource(R.drawable.raltetro_camera)
                // Video mode blanks the tool row, so grid, switch and flash cannot be used while
                // filming.
                setCameraToolsHidden(true)
            }
        }
    }

    fun showGridGuide(show: Boolean) {
        // INVISIBLE rather than GONE keeps the overlay's layout in place while it is hidden.
        gridGuideView.visibility = if (show) View.VISIBLE else View.INVISIBLE
        gridGuideButton.setImageResource(if (show) {
            R.drawable.raltetro_camera_grid_on
        } else {
            R.drawable.raltetro_camera_grid_off
        })
    }

    fun showFlashButton(show: Boolean) {
        // The flag is kept so that setCameraToolsHidden(false) can bring back this choice after
        // video mode has hidden the button.
        flashButtonShown = show
        // INVISIBLE keeps the flash button's weighted slot, so the other tool buttons do not move.
        flashModeButton.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    fun updateFlashButtonState(mode: RaltetroCamera.Flash) {
        flashModeButton.setImageResource(when (mode) {
            RaltetroCamera.Flash.AUTO -> R.drawable.raltetro_camera_flash_auto
            RaltetroCamera.Flash.OFF  -> R.drawable.raltetro_camera_flash_off
            RaltetroCamera.Flash.ON   -> R.drawable.raltetro_camera_flash_on
        })
    }

    fun startRecProgress(durationSec: Int) {
        recProgressView?.let {
            it.visibility = View.VISIBLE
            // The bar grows only in width, from 0 to its full match-parent width. With pivot (0,0)
            // it grows from the left edge to the right.
            val animation = ScaleAnimation(
                    0f, // fromXScale
                    1f, // toXScale
                    1f, // fromYScale
                    1f, // toYScale
                    0f, // pivotX
                    0f  // pivotY
            ).apply {
                // The duration is in milliseconds, so 15 seconds becomes 15000. A value of 0 makes
                // the bar jump straight to full width.
                duration = durationSec * 1000L
                setFillEnabled(true)
                // Fill before and after keep the bar at zero width before it starts and at full
                // width when it ends, until stopRecProgress clears it.
                fillBefore = true
                fillAfter = true
                interpolator = LinearInterpolator()
            }
            it.startAnimation(animation)
        }
    }

    fun stopRecProgress() {
        recProgressView?.let {
            // Clearing the animation removes the kept fill state, so the next start begins from
            // zero width.
            it.clearAnimation()
            it.visibility = View.INVISIBLE
        }
    }

    private fun setCameraToolsHidden(hidden: Boolean) {
        if (hidden) {
            cameraToolsView.backgroundColor = Color.BLACK
            // INVISIBLE keeps the row's height and the button slots, so the preview layout does
            // not shift when switching modes.
            for (i in 0 until cameraToolsView.childCount) {
                cameraToolsView.getChildAt(i).visibility = View.INVISIBLE
            }
        } else {
            cameraToolsView.backgroundColor = ContextCompat.getColor(cameraToolsView.context, R.color.cameraToolBackground)
            // This loop makes every child visible, so the next two lines apply the camera-count
            // and flash rules again on top of it.
            for (i in 0 until cameraToolsView.childCount) {
                cameraToolsView.getChildAt(i).visibility = View.VISIBLE
            }
            cameraChangeButton.visibility = if (RaltetroCamera.hasFrontCamera && RaltetroCamera.hasRearCamera) View.VISIBLE else View.GONE
            flashModeButton.visibility = if (flashButtonShown) View.VISIBLE else View.INVISIBLE
        }
    }
}
