/*
 * MainActivity hosts the main screen: a tabbed ViewPager with a TabLayout, a camera button and a
 * fragment container (container_main) that holds its own back stack. Lifecycle steps, page
 * changes, incoming intents, permission results and activity results are all forwarded to
 * MainPresenter. The presenter drives navigation back through the MainView methods here, which
 * switch tabs, push fragments or start other activities. The pager, tabLayout and the Home tab's
 * custom view (newsMarkParentView) are the state these methods share. onCreate must build and wire
 * every view before it calls presenter.viewCreated, tabSelected(0) and handleIntent, in that
 * order.
 */
package jp.raltetro.dokonokoapp.root.view

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.transition.Fade
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.view.AccountNavigationPopupActivity
import jp.raltetro.dokonokoapp.account.view.AccountNavigationView
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.book.view.BookComposePopupActivity
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.photo.model.RaltetroCamera
import jp.raltetro.dokonokoapp.photo.model.Media
import jp.raltetro.dokonokoapp.photo.model.MediaUri
import jp.raltetro.dokonokoapp.photo.model.PhotoSize
import jp.raltetro.dokonokoapp.photo.view.CameraActivity
import jp.raltetro.dokonokoapp.photo.view.PhotoCropActivity
import jp.raltetro.dokonokoapp.photo.view.PostPhotoCropActivity
import jp.raltetro.dokonokoapp.photo.view.QRCameraActivity
import jp.raltetro.dokonokoapp.photo.view.VideoEditActivity
import jp.raltetro.dokonokoapp.post.view.PostActivity
import jp.raltetro.dokonokoapp.root.model.TabId
import jp.raltetro.dokonokoapp.root.presenter.MainPresenter
import jp.raltetro.dokonokoapp.terms.view.TermsActivity
import jp.raltetro.dokonokoapp.usecase.area.presenter.AreaPresenter
import jp.raltetro.dokonokoapp.usecase.area.view.AreaFragment
import jp.raltetro.dokonokoapp.view.BottomSheet
import jp.raltetro.dokonokoapp.view.util.statusBarHeight

import org.jetbrains.anko.UI
import org.jetbrains.anko.dimen
import org.jetbrains.anko.imageView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.wrapContent
import org.parceler.Parcels

/**
 * Implements MainView so the presenter, created with the activity and attached in onCreate, can
 * call back into these navigation methods for the activity's whole lifetime.
 */
class MainActivity : AppCompatActivity(), MainView {

    /**
     * The request codes let onActivityResult tell apart the screens started with
     * startActivityForResult. The two public EXTRA_ keys are intent extra names exposed for other
     * code that builds intents for this activity.
     */
    companion object {
        val EXTRA_SELECT_TAB = "selectTab"
        val EXTRA_FROM_NOTIFICATION = "fromNotification"
        private val REQUEST_ACCOUNT = 10
        private val REQUEST_BOOK_COMPOSE = 20
        private val REQUEST_CAMERA = 100
        private val REQUEST_GALLERY = 101
        private val REQUEST_VIDEO_GALLERY = 102
        private val REQUEST_QR_READER = 103

        /**
         * A RESULT_OK under this code continues into the mail sign-in step, carrying the password
         * that the change screen returned.
         */
        private val REQUEST_CHANGE_PASSWORD = 40000
        /**
         * Passed to the Play services error dialog so that its resolution result comes back
         * through onActivityResult.
         */
        private val REQUEST_PLAY_SERVICES = 9009

        /**
         * Back stack name used by addFragment. replaceFragment pops inclusively up to this name to
         * clear every stacked entry.
         */
        private val MAIN_STACK_NAME = "mainStack"
        /**
         * Every fragment placed in container_main gets this tag, so currentFragment finds
         * whichever one is showing.
         */
        private val FRAGMENT_TAG = "raltetroFragment"
    }

    private lateinit var toolbar: Toolbar
    private lateinit var cameraFab: FloatingActionButton
    /**
     * Built in onCreate. It serves both as the Home tab's custom view and as the parent that the
     * new-news dot is added to and removed from.
     */
    private var newsMarkParentView: View? = null
    private lateinit var pager: ViewPager
    private lateinit var pagerAdapter: MainPagerAdapter
    private lateinit var tabLayout: TabLayout
    private val presenter: MainPresenter = MainPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)
            window.exitTransition = Fade()
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        }

        toolbar = findViewById(R.id.toolbar)
        cameraFab = findViewById(R.id.camera_fab)
        tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        // Keeps four pages on each side of the current one alive, so the tab fragments survive tab
        // switches instead of being destroyed.
        pager = findViewById<ViewPager>(R.id.main_pager).apply {
            offscreenPageLimit = 4
        }
        pagerAdapter = MainPagerAdapter(supportFragmentManager)
        pager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(pager)
        // The ImageView gets android.R.id.icon because TabLayout puts a tab's icon into the child
        // of the custom view that has that id. The RelativeLayout wrapper lets
        // markNewArrivedNewsIcon pin a dot to its top-right corner.
        newsMarkParentView = UI {
            relativeLayout {
                imageView {
                    id = android.R.id.icon
                }.lparams(wrapContent, wrapContent) {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            }
        }.view
        // This must run after setupWithViewPager, because that call creates the tabs this assigns
        // into.
        tabLayout.getTabAt(TabId.HOME.ordinal)?.customView = newsMarkParentView

        setSupportActionBar(toolbar)

        // onPageSelected fires for swipes and for programmatic setCurrentItem calls. It retints
        // the icons first and then reports the new position.
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                updateTabIcons()
                presenter.tabSelected(position)
            }
        })

        cameraFab.setOnClickListener { _ -> presenter.cameraPushed() }

        // updateHomeButton reruns on every push or pop of the fragment back stack.
        supportFragmentManager.addOnBackStackChangedListener(this::updateHomeButton)

        // The first page is reported explicitly because onPageSelected does not fire for the page
        // shown at setup. handleIntent runs last, so the presenter already has its view and the
        // initial tab.
        updateHomeButton()
        updateTabIcons()
        presenter.viewCreated(this)
        presenter.tabSelected(0)
        presenter.handleIntent(this, intent)
    }

    /**
     * The status bar height is measured once the window has focus and laid-out insets are
     * available. It is stored globally in RaltetroApp and recomputed on every focus change.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        RaltetroApp.statusBarHeight = this.statusBarHeight()
    }

    /**
     * An intent delivered to this existing instance takes the same presenter path as the launch
     * intent in onCreate.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        presenter.handleIntent(this, intent)
    }

    override fun onStart() {
        super.onStart()
        presenter.viewStarted(this)
    }

    /**
     * Play services availability is rechecked on every resume. On failure the flag is cleared and
     * the platform's resolution dialog is shown. Its result arrives under REQUEST_PLAY_SERVICES,
     * where a RESULT_OK sets the flag again.
     */
    override fun onResume() {
        super.onResume()
        val errorDiaglogFragment = GoogleApiAvailability.getInstance()
        val status = errorDiaglogFragment.isGooglePlayServicesAvailable(this)
        if (status == ConnectionResult.SUCCESS) {
            RaltetroApp.isGoogleApiAvailable = true
        } else {
            RaltetroApp.isGoogleApiAvailable = false
            errorDiaglogFragment.getErrorDialog(this, status, REQUEST_PLAY_SERVICES).show()
        }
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
        // The presenter releases the view before the activity itself is torn down.
        presenter.viewDisposed()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The Up button pops one fragment entry when there is one. It returns true either way,
            // so the event is always consumed.
            android.R.id.home -> {
                if (hasBackStack()) {
                    popBackStack()
                }
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Results are dispatched by request code. RESULT_OK under REQUEST_ACCOUNT or
     * REQUEST_BOOK_COMPOSE triggers nothing further.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == CameraActivity.RESULT_PERMISSION_ERROR) {
                RaltetroApp.toast(R.string.error_cannot_open_camera)
            }
        } else if (requestCode == REQUEST_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {

            }
        } else if (requestCode == REQUEST_BOOK_COMPOSE) {
            if (resultCode == Activity.RESULT_OK) {

            }
        } else if (requestCode == REQUEST_CHANGE_PASSWORD) {
            if (resultCode == Activity.RESULT_OK) {
                // data!! requires the change screen to return a result intent with RESULT_OK; a
                // null intent throws here. The returned password is forwarded to the sign-in step.
                startActivity(Intent(this, AccountNavigationPopupActivity::class.java)
                        .putExtra(AccountNavigationPopupActivity.EXTRA_STEP, AccountNavigationView.Step.SIGNIN_MAIL.ordinal)
                        .putExtra(AccountNavigationPopupActivity.EXTRA_PASSWORD, data!!.getStringExtra(AccountNavigationPopupActivity.EXTRA_PASSWORD)))
            }
        } else if (requestCode == REQUEST_PLAY_SERVICES) {
            if (resultCode == Activity.RESULT_OK) {
                RaltetroApp.isGoogleApiAvailable = true
                presenter.onAvailableGoogleApi()
            }
        } else if (requestCode == REQUEST_GALLERY) {
            // Both RESULT_OK and a non-null content URI are required. A cancelled pick or an empty
            // result is ignored.
            if (resultCode == Activity.RESULT_OK && data?.data != null) {
                presenter.photoSelected(MediaUri(data!!.data!!))
            }
        } else if (requestCode == REQUEST_VIDEO_GALLERY) {
            if (resultCode == Activity.RESULT_OK && data?.data != null) {
                // Same as the photo path, except the MediaUri is built with true as its second
                // argument and sent to videoSelected.
                presenter.videoSelected(MediaUri(data!!.data!!, true))
            }
        } else if (requestCode == REQUEST_QR_READER) {
            // The reader returns its text under RESULT_EXTRA_DATA. A missing extra is skipped
            // rather than passed on.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val url = data.getStringExtra(QRCameraActivity.RESULT_EXTRA_DATA)
                if (url != null) {
                    presenter.qrCodeDetected(url)
                }
            }
        }
    }

    /**
     * Back unwinds in three stages. If fragments are stacked, the presenter is told and the
     * default handling pops one. Otherwise a non-first tab jumps to tab 0 with animation. Only
     * with an empty stack on tab 0 does the default close the activity. Example: on tab 3 with
     * nothing stacked, the first back goes to tab 0 and the second exits.
     */
    override fun onBackPressed() {
        if (hasBackStack()) {
            presenter.viewPoppedFromBackStack()
            super.onBackPressed()
        } else {
            if (pager.currentItem != 0) {
                pager.setCurrentItem(0, true)
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A location permission result reaches the AreaFragment only when the Area tab is the
        // current page; otherwise it is dropped. Every other request code goes to the presenter.
        if (requestCode == AreaPresenter.LOCATION_PERMISSION_REQUEST) {
            if (pager.currentItem == TabId.AREA.ordinal)
                (pagerAdapter.findFragmentAtPisition(pager, TabId.AREA.ordinal) as? AreaFragment)?.onPermissionsResult(requestCode, grantResults)
        } else
            presenter.onPermissionResult(requestCode, grantResults)
    }

    override fun setTitle(title: String) {
        // The cast picks the platform's setTitle(CharSequence) overload, so this call does not
        // recurse into itself.
        setTitle(title as CharSequence)
    }

    override fun updateActionMenu(menuResId: Int?) {
    }

    override fun showHomeView() {
        val index = TabId.HOME.ordinal
        // Jumps without animation and reports the tab directly to the presenter.
        pager.setCurrentItem(index, false)
        presenter.tabSelected(index)
    }

    override fun openQRReader() {
        startActivityForResult(Intent(this, QRCameraActivity::class.java), REQUEST_QR_READER)
    }

    override fun openCamera() {
        // Only a permission failure from the camera screen is handled in onActivityResult; any
        // other outcome from it is ignored.
        startActivityForResult(Intent(this, CameraActivity::class.java)
                .putExtra(CameraActivity.EXTRA_PHOTO_SIZE, Parcels.wrap(PhotoSize.POST))
                , REQUEST_CAMERA)
    }

    override fun openPhotoGallery() {
        val intent = Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_GALLERY)
    }

    override fun openVideoGallery() {
        val intent = Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "video/mp4"
        startActivityForResult(intent, REQUEST_VIDEO_GALLERY)
    }

    override fun showPhotoChooser() {
        // Each chosen entry is forwarded to the presenter by its action id. Ids not listed in the
        // when are ignored.
        BottomSheet(object : BottomSheet.Adapter {
            override fun onSelectItem(id: Int) {
                when (id) {
                    R.id.camera_action_shoot -> {
                        presenter.shootPushed()
                    }
                    R.id.camera_action_qrcode -> {
                        presenter.qrCodeReaderPushed()
                    }
                    R.id.camera_action_gallery -> {
                        presenter.photoGalleryPushed()
                    }
                    R.id.camera_action_video_gallery -> {
                        presenter.videoGalleryPushed()
                    }
                }
            }

            // Entry order is built here. Example: API 17 with a camera gives gallery, shoot photo,
            // QR. API 18 or later with a camera gives gallery, video gallery, shoot, QR. With no
            // camera, the list is gallery only, plus video gallery on 18 or later.
            override fun items(): List<Pair<Int, String>> {
                val hasCamera = RaltetroCamera.hasFrontCamera || RaltetroCamera.hasRearCamera
                return mutableListOf<Pair<Int, String>>().apply {
                    add(R.id.camera_action_gallery
                            to Resource.loadString(R.string.camera_gallery))
                    if (Build.VERSION.SDK_INT < 18) {
                        if (hasCamera) {
                            add(R.id.camera_action_shoot
                                    to Resource.loadString(R.string.camera_shoot_photo))
                        }
                    } else {
                        add(R.id.camera_action_video_gallery
                                to Resource.loadString(R.string.camera_video_gallery))
                        if (hasCamera) {
                            add(R.id.camera_action_shoot
                                    to Resource.loadString(R.string.camera_shoot))
                        }
                    }
                    if (hasCamera) {
                        add(R.id.camera_action_qrcode to Resource.loadString(R.string.camera_qrcode))
                    }
                }
            }
        }).show(supportFragmentManager, "")
    }

    /**
     * The chosen media and the POST photo size are wrapped with Parcels for the crop screen.
     */
    override fun showPhotoCropView(media: Media) {
        val i = Intent(this, PostPhotoCropActivity::class.java)
                .putExtra(PhotoCropActivity.EXTRA_PHOTO_DOCUMENT, Parcels.wrap(media))
                .putExtra(PhotoCropActivity.EXTRA_PHOTO_SIZE, Parcels.wrap(PhotoSize.POST))
        startActivity(i)
    }

    override fun showVideoEditView(srcPath: String, trimming: Boolean) {
        startActivity(Intent(this, VideoEditActivity::class.java)
                .putExtra(VideoEditActivity.EXTRA_SRC_FILE, srcPath)
                .putExtra(VideoEditActivity.EXTRA_TRIMMING, trimming))
    }

    override fun showAccountNavigationView(step: AccountNavigationView.Step, reason: String) {
        // The step is sent as its enum ordinal, so the receiving screen must map it back with the
        // same enum order.
        startActivityForResult(Intent(this, AccountNavigationPopupActivity::class.java)
                .putExtra(AccountNavigationPopupActivity.EXTRA_STEP, step.ordinal)
                .putExtra(AccountNavigationPopupActivity.EXTRA_REASON, reason), REQUEST_ACCOUNT)
    }

    override fun showBookComposeView() {
        startActivityForResult(Intent(this, BookComposePopupActivity::class.java), REQUEST_BOOK_COMPOSE)
    }

    override fun showPasswordChangeView(token: String) {
        // The token travels to the change-password step. Success continues in onActivityResult
        // under REQUEST_CHANGE_PASSWORD.
        startActivityForResult(Intent(this, AccountNavigationPopupActivity::class.java)
                .putExtra(AccountNavigationPopupActivity.EXTRA_STEP, AccountNavigationView.Step.CHANGE_PASSWORD.ordinal)
                .putExtra(AccountNavigationPopupActivity.EXTRA_PASSWORD_CHANGE_TOKEN, token), REQUEST_CHANGE_PASSWORD)
    }

    override fun showMissings() {
        val index = TabId.AREA.ordinal
        // Switches to the Area tab with the default smooth scroll. If the AreaFragment is found,
        // its area distance is set to 10000.
        pager.setCurrentItem(index)
        presenter.tabSelected(index)
        (pagerAdapter.findFragmentAtPisition(pager, index) as? AreaFragment)?.setAreaDistance(10000)
    }

    override fun showPostWithUuid(uuid: String) {
        startActivity(Intent(this, PostActivity::class.java).putExtra(PostActivity.EXTRA_POST_UUID, uuid))
    }

    override fun showBookWithIdentifier(identifier: String, bookType: String) {
        startActivity(Intent(this, BookActivity::class.java)
                .putExtra(BookActivity.EXTRA_BOOK_IDENTIFIER, identifier)
                .putExtra(BookActivity.EXTRA_BOOK_TYPE, bookType))
    }

    /**
     * Calls are idempotent. The dot, found by R.id.news_mark, is added only when absent and
     * removed only when present. Removal waits for the fade-out animation to end, so the dot stays
     * visible while it animates away.
     */
    override fun markNewArrivedNewsIcon(mark: Boolean) {
        val parentView = newsMarkParentView
        if (parentView != null) {
            // This lookup is what prevents a second dot from being added when mark is true twice
            // in a row.
            val markView = parentView.findViewById<View>(R.id.news_mark)
            if (mark) {
                if (markView == null) {
                    val newMarkView = View(parentView.context).apply {
                        id = R.id.news_mark
                        background = ContextCompat.getDrawable(context, R.drawable.raltetro_news_mark)
                        layoutParams = (RelativeLayout.LayoutParams(context.dimen(R.dimen.news_mark_size), context.dimen(R.dimen.news_mark_size))).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        }
                    }
                    (parentView as RelativeLayout).addView(newMarkView)
                    AnimationUtils.loadAnimation(this, R.anim.fade_scale_in).let {
                        newMarkView.startAnimation(it)
                    }
                }
            } else {
                if (markView != null) {
                    AnimationUtils.loadAnimation(this, R.anim.fade_scale_out).apply {
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationRepeat(animation: Animation?) {
                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                (markView.parent as ViewGroup).removeView(markView)
                            }

                            override fun onAnimationStart(animation: Animation?) {
                            }
                        })
                    }.let {
                        markView.startAnimation(it)
                    }
                }
            }
        }
    }

    override fun currentTab(): TabId {
        // Maps the selected position to TabId by ordinal, so TabId order must match tab order. A
        // tab must be selected, since position -1 throws.
        return TabId.values()[tabLayout.selectedTabPosition]
    }

    override fun selectTab(tabId: TabId) {
        val index = tabId.ordinal
        // Unlike showHomeView, this switch scrolls smoothly.
        pager.setCurrentItem(index)
        presenter.tabSelected(index)
    }

    /**
     * Replaces whatever is in container_main under FRAGMENT_TAG. With addToStack, the change can
     * be undone by back or Up and is counted by hasBackStack.
     */
    override fun addFragment(fragment: Fragment, addToStack: Boolean) {
        val t = supportFragmentManager.beginTransaction()
        t.replace(R.id.container_main, fragment, FRAGMENT_TAG)
        if (addToStack) {
            t.addToBackStack(MAIN_STACK_NAME)
        }
        t.commit()
    }

    override fun showInitialView() {
        // This pops only the top stacked entry. It then rebuilds the tabs, returns to tab 0
        // without animation if needed, and opens the terms screen on top.
        popBackStack()
        reloadView()
        if (pager.currentItem != 0) {
            pager.setCurrentItem(0, false)
            presenter.tabSelected(0)
        }
        startActivity(Intent(this, TermsActivity::class.java))
    }

    override fun reloadView() {
        // TabLayout rebuilds its tabs from the adapter when the data changes, which drops their
        // icons and the Home tab's custom view. Both are reapplied right after.
        pager.adapter!!.notifyDataSetChanged()
        tabLayout.getTabAt(TabId.HOME.ordinal)?.customView = newsMarkParentView
        updateTabIcons()
    }

    /**
     * Fresh drawables are loaded for every tab on each call. Only the selected position is tinted
     * colorPrimaryDark. Example: with position 2 selected, the timeline icon is tinted and the
     * others are plain. Any tab index above 4 throws.
     */
    private fun updateTabIcons() {
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i)
            // The old icon's filter is cleared before it is replaced.
            tab?.icon?.clearColorFilter()
            val icon = ContextCompat.getDrawable(this,
                    when (i) {
                        0 -> R.drawable.raltetro_tab_all
                        1 -> R.drawable.raltetro_tab_today
                        2 -> R.drawable.raltetro_tab_timeline
                        3 -> R.drawable.raltetro_tab_area
                        4 -> R.drawable.raltetro_tab_home
                        else -> throw IllegalStateException("out of bounds")
                    })
            if (tabLayout.selectedTabPosition == i) {
                icon!!.setColorFilter(ContextCompat.getColor(RaltetroApp.context, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN)
            }
            tab?.icon = icon
        }
    }

    private fun updateHomeButton() {
    }

    private fun replaceFragment(fragment: Fragment) {
        // Pops every entry back to and including the first one named MAIN_STACK_NAME. The new
        // fragment is then committed without stacking, so it becomes the container's root.
        supportFragmentManager.popBackStack(MAIN_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction()
                .replace(R.id.container_main, fragment, FRAGMENT_TAG).commit()
    }

    private fun replaceView(v: View) {
        // Swaps the container's children for one raw view sized to fill it.
        val container = findViewById<FrameLayout>(R.id.container_main)
        val lparams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        container.removeAllViews()
        container.addView(v, lparams)
    }

    private fun currentFragment(): Fragment? {
        return supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
    }

    private fun numberOfBackStackEntry(): Int {
        return supportFragmentManager.backStackEntryCount
    }

    /**
     * Drives the back handling in onBackPressed and onOptionsItemSelected.
     */
    private fun hasBackStack() = numberOfBackStackEntry() > 0

    private fun popBackStack() {
        // The pop is asynchronous, while the presenter is notified right away. onBackPressed
        // notifies the presenter itself instead of calling this method.
        supportFragmentManager.popBackStack()
        presenter.viewPoppedFromBackStack()
    }
}
