/*
 * Builds a screen with a scrollable board view and a floating action button, and passes every
 * lifecycle, menu, activity-result and permission callback to a presenter made from a book id. The
 * presenter talks back through the public methods: it binds the board data and messages, appends
 * messages, toggles the options menu, shows progress and shows toast feedback. The board and
 * container views exist only after onCreateView runs, so presenter calls into them must come after
 * viewCreated.
 */
package jp.raltetro.dokonokoapp.missing.view

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.missing.model.MissingBoardModel
import jp.raltetro.dokonokoapp.missing.presenter.MissingBoardPresenter
import jp.raltetro.dokonokoapp.model.MissingMessage
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.BottomSheet
import jp.raltetro.dokonokoapp.view.util.progress

import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.toast
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.design.floatingActionButton
import org.jetbrains.anko.support.v4.UI

class MissingBoardFragment : Fragment() {

    private lateinit var presenter: MissingBoardPresenter

    private val strings = Resource

    /**
     * Starts false, so the options menu stays empty until the presenter calls
     * updateOptionsMenu(true).
     */
    private var hasOptionMenu: Boolean = false

    /**
     * Assigned in onCreateView; bindData, bindMessages and addMessage throw if they are called
     * before the view is built.
     */
    lateinit var boardView: MissingBoardView

    lateinit var containerView: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Expects the arguments Bundle set by instance(); if the id key is absent, getLong falls
        // back to 0.
        presenter = MissingBoardPresenter(arguments.getLong(ARGS_BOOK_ID, 0L))
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = UI {
        frameLayout {
            containerView = scrollView {
                // Wrap-content height lets the board grow past the screen, so the enclosing scroll
                // view can scroll it.
                boardView = ankoView({ MissingBoardView(it) }) {}.lparams(matchParent, wrapContent)
                layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
            }
            // Added after the scroll view, so the FrameLayout draws it on top of the board.
            floatingActionButton {
                imageResource = R.drawable.ic_feedback_white_48dp
                backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue))
                setOnClickListener { showMessageAction() }
                layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent).apply {
                    gravity = Gravity.BOTTOM or Gravity.RIGHT
                    margin = dip(16)
                }
            }
        }
    }.view

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hands the presenter this fragment once the views exist, so the presenter can safely call
        // the binding methods from here on.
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

    /**
     * Runs again after each invalidateOptionsMenu, so the menu follows the current hasOptionMenu
     * value.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (hasOptionMenu) {
            inflater.inflate(R.menu.menu_missing_board, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit_missing_info -> presenter.onSelectMissingEdit()
            R.id.edit_pet_info -> presenter.onSelectBookEdit()
            // Cancel sits on the positive button and Delete on the negative; only Delete reaches
            // the presenter, and Cancel just closes the dialog.
            R.id.delete_missing_board -> with(AlertDialogBuilder(context)) {
                title(R.string.missing_delete_confirm_title)
                message(R.string.missing_delete_confirm)
                positiveButton(R.string.cancel) {}
                negativeButton(R.string.delete) { presenter.onSelectDeleteBoard() }
                show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.handlePermissionResult(requestCode, grantResults)
    }

    fun bindData(data: MissingBoardModel) {
        // Sets the activity title to the model's name on each bind, before the board view gets the
        // data.
        activity.title = data.name
        boardView.bind(data)
    }

    fun bindMessages(data: List<MissingMessage>) {
        boardView.bindMessages(data)
    }

    fun addMessage(data: MissingMessage) {
        boardView.addMessage(data)
        // Scrolls the container to its bottom after each addMessage call.
        containerView.fullScroll(View.FOCUS_DOWN)
    }

    fun updateOptionsMenu(show: Boolean) {
        hasOptionMenu = show
        // Makes the activity rebuild its menu, which calls onCreateOptionsMenu again with the new
        // flag.
        activity.invalidateOptionsMenu()
    }

    fun showProgress(show: Boolean) {
        activity.progress(show)
    }

    fun showFeedback(msg: String) {
        activity.toast(msg)
    }

    private fun showMessageAction() {
        // The adapter pairs each resource id with a label; onSelectItem maps a chosen id back to
        // one presenter action and ignores any other id.
        BottomSheet(object : BottomSheet.Adapter {
            override fun items() = listOf(
                    R.id.missing_board_message_action_comment to strings.loadString(R.string.missing_message_action_comment),
                    R.id.missing_board_message_action_location to strings.loadString(R.string.missing_message_action_location),
                    R.id.missing_board_message_action_image to strings.loadString(R.string.missing_message_action_image)
            )

            override fun onSelectItem(id: Int) {
                when (id) {
                    R.id.missing_board_message_action_comment -> presenter.onSendTextMessageAction()
                    R.id.missing_board_message_action_location -> presenter.onSendLocationMessageAction()
                    R.id.missing_board_message_action_image -> presenter.onSendImageMessageAction()
                }
            }
        }).show(activity.supportFragmentManager, "")
    }

    /**
     * Lets the host activity ask the presenter whether back navigation may go ahead.
     */
    fun canBack() = presenter.canBack()

    companion object {
        private val ARGS_BOOK_ID = "bookId"

        // Stores bookId in the fragment arguments, where onCreate reads it to build the presenter;
        // for example, instance(42) gives a presenter built with 42.
        fun instance(bookId: Long) = MissingBoardFragment().apply {
            arguments = Bundle().apply {
                putLong(ARGS_BOOK_ID, bookId)
            }
        }
    }
}
