/*
 * Displays one post image full-screen on a black background, with a half-transparent toolbar and a
 * transition image stacked above the zoomable gallery view. The presenter is built from intent
 * extras in onCreate and then gets each lifecycle event in order, from viewCreated to
 * viewDisposed. setImage shows a bitmap at once, then loads better versions. The gallery view
 * stays transparent until the first zoom or scroll. That gesture removes the transition image and
 * reveals the gallery view, and single taps fade the toolbar in or out.
 */
package jp.raltetro.dokonokoapp.post.view

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import java.io.File
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.post.presenter.PostImageViewerPresenter
import jp.raltetro.dokonokoapp.view.URLImageView
import org.jetbrains.anko.appcompat.v7.toolbar
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class PostImageViewerActivity: AppCompatActivity() {

    companion object {
        val EXTRA_POST_URL = "postURL"
        val EXTRA_DEFAULT_URL = "defaultURL"
        val EXTRA_POST_FILE = "postFile"
        val EXTRA_TRANSITION_NAME = "transitionName"
    }

    /**
     * Blocks overlapping toolbar fades: it is set when a fade starts and cleared only in
     * onAnimationEnd, so taps during the 250 ms are ignored.
     */
    private var barAnimating: Boolean = false

    private lateinit var presenter: PostImageViewerPresenter

    private lateinit var imageView: GalleryImageView

    private lateinit var transitionImageView: URLImageView

    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Status bar colour can only be set from API 21 on.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            window.statusBarColor = Color.BLACK
        }

        frameLayout {
            backgroundColor = Color.BLACK

            // Added first, so it is drawn under the toolbar and the transition image.
            imageView = ankoView({ GalleryImageView(it) }) {
            }.lparams(width = matchParent, height = matchParent)

            toolbar = toolbar {
                backgroundColor = Color.argb(0x80, 0, 0, 0)
                // Starts hidden, so the first tap fades the toolbar in; animateToolbar picks its
                // direction from this visibility.
                visibility = View.INVISIBLE
            }.lparams(width = matchParent, height = wrapContent)

            // Drawn above everything, the toolbar included, until hideTransitionImageView detaches
            // it; on API 21+ its transitionName comes from the intent.
            transitionImageView = ankoView({ URLImageView(it) }) {
                scaleType = ImageView.ScaleType.CENTER_CROP
                if (21 <= Build.VERSION.SDK_INT) {
                    transitionName = intent.getStringExtra(EXTRA_TRANSITION_NAME)
                }
            }.lparams(width = matchParent, height = matchParent) {
                gravity = Gravity.CENTER
            }
        }

        title = null
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.raltetro_back_white)

        // The presenter must exist before viewCreated; setupPresenter throws if the post URL or
        // file path extra is absent.
        setupPresenter()
        presenter.viewCreated(this)

        imageView.singleTapListener = {
            animateToolbar()
        }
        // The first zoom or scroll swaps to the gallery view; later calls leave the state
        // unchanged.
        imageView.zoomListener = {
            hideTransitionImageView()
            setPreviewHidden(false)
        }
        imageView.scrollListener = {
            hideTransitionImageView()
            setPreviewHidden(false)
        }
        imageView.onFinishListener = {
            finish()
        }

        // Keeps only the transition image visible until the user interacts.
        setPreviewHidden(true)

        // Below API 21 a quick fade is used for entering, here and again in onResume.
        if (Build.VERSION.SDK_INT < 21) {
            overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out)
        }
    }

    override fun onStart() {
        super.onStart()
        presenter.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.viewResumed()

        if (Build.VERSION.SDK_INT < 21) {
            overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out)
        }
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
        presenter.viewDisposed()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean  = when(item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Shows the bitmap at once, then loads defaultUrl into the transition view at size 720. When
     * that finishes, the gallery view loads the original url, using the loaded bitmap as the
     * placeholder, or the first one if the result is null.
     */
    fun setImage(bitmap: Bitmap, url: String, defaultUrl: String) {
        // まずプレビューを表示
        val placeholder = BitmapDrawable(resources, bitmap)
        imageView.setImageDrawable(placeholder)
        transitionImageView.loadUrlForSize(defaultUrl, 720, placeholder) {
            imageView.loadOriginal(url, it?.let { BitmapDrawable(resources, it) } ?: placeholder)
        }
    }

    private fun setupPresenter() {
        val imageURL = intent.getStringExtra(EXTRA_POST_URL)
        val defaultURL = intent.getStringExtra(EXTRA_DEFAULT_URL)
        val imagePath = intent.getStringExtra(EXTRA_POST_FILE)
        // Only the post URL and the file path are required; a null default URL is passed to the
        // presenter as is.
        require(imageURL != null && imagePath != null)
        presenter = PostImageViewerPresenter(imageURL, defaultURL, File(imagePath))
    }

    private fun animateToolbar() {
        if (barAnimating) {
            return
        }
        barAnimating = true
        // Visible means fade 1 to 0 and end INVISIBLE; invisible means fade 0 to 1 and end
        // VISIBLE.
        val from = if(toolbar.visibility == View.VISIBLE)  1f else 0f
        val to = if(toolbar.visibility != View.VISIBLE)  1f else 0f
        val hide = toolbar.visibility == View.VISIBLE

        val animation = AlphaAnimation(from, to)
        // fillAfter keeps the final alpha after the fade, and the visibility is switched only when
        // it ends.
        animation.fillAfter = true
        animation.duration = 250L
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {
            }

            override fun onAnimationEnd(p0: Animation?) {
                if (hide) {
                    toolbar.visibility = View.INVISIBLE
                } else {
                    toolbar.visibility = View.VISIBLE
                }
                barAnimating = false
            }

            override fun onAnimationStart(p0: Animation?) {
            }
        })
        toolbar.startAnimation(animation)
    }

    private fun setPreviewHidden(hidden: Boolean) {
        imageView.alpha = if(hidden) 0f else 1f
    }

    private fun hideTransitionImageView() {
        (transitionImageView.parent as? ViewGroup)?.let {
            it.removeView(transitionImageView)
        }
    }
}
