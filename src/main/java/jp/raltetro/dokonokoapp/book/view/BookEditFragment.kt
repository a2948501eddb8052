/*
 * Hosts the pet-book edit screen by passing lifecycle events, activity results and permission
 * results to a BookEditPresenter, which drives the screen by calling back into this fragment's
 * bind, update, show and feedback methods. onCreate must run before onCreateView, because the view
 * is built from the presenter's source book. Each picker opens as a dialog under one shared tag,
 * and its selection goes to the matching presenter onFinishEditing method. The host reads edits
 * through getModifiedData, commits them with done and asks canBack before leaving.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.Date
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.model.BookContext
import jp.raltetro.dokonokoapp.book.model.EditingBook
import jp.raltetro.dokonokoapp.book.presenter.BookEditPresenter
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.ListDialog
import jp.raltetro.dokonokoapp.view.util.progress
import org.jetbrains.anko.toast
import org.parceler.Parcels

class BookEditFragment : Fragment() {

    /**
     * Set in onCreate; every lifecycle override and picker callback uses it, so none of them may
     * run before onCreate.
     */
    private lateinit var presenter: BookEditPresenter

    /**
     * Set in onCreateView; bind, update and done read it, so they only work once the view exists.
     */
    private lateinit var bookEditView: BookEditView

    private val strings = Resource

    companion object {
        private val ARG_EDITING_BOOK = "editingBook"
        private val ARG_EDIT_IN_MISSING_BOARD = "editInMissingBoard"

        /**
         * Every picker dialog is shown under this one tag, which lets onPause find whichever
         * picker is currently open.
         */
        private val DIALOG_FRAGMENT_TAG = "BookEditFragmentDialogFragmentTag"

        /**
         * bookがnullの場合は新規のEditingBookを渡す。
         */
        fun instance(book: EditingBook?, editInMissingBoard: Boolean = false): BookEditFragment {
            val fragment = BookEditFragment()
            fragment.arguments = Bundle().apply {
                putParcelable(ARG_EDITING_BOOK, Parcels.wrap(if (book != null) book else EditingBook()))
                // Read back in onCreateView to configure BookEditView.
                putBoolean(ARG_EDIT_IN_MISSING_BOARD, editInMissingBoard)
            }
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the parcelled EditingBook from the arguments; arguments!! throws if the
        // fragment was created without an arguments bundle.
        val sourceBook = Parcels.unwrap<EditingBook>(arguments!!.getParcelable(BookEditActivity.EXTRA_EDITING_BOOK))
        presenter = BookEditPresenter(sourceBook)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The context is derived from the presenter's source book, not from the arguments
        // directly.
        val bookContext = BookContext.from(presenter.sourceBook)
        val editInMissingBoard = arguments!!.getBoolean(ARG_EDIT_IN_MISSING_BOARD)
        bookEditView = BookEditView(context!!, presenter, bookContext, editInMissingBoard)
        return bookEditView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only viewCreated and viewStarted receive this fragment; the later lifecycle calls pass
        // nothing.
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
        val fm = activity.supportFragmentManager
        // Removes an open picker when the screen pauses; with no picker showing, the lookup is
        // null and nothing happens.
        fm.findFragmentByTag(DIALOG_FRAGMENT_TAG)?.let {
            fm.beginTransaction().remove(it).commit()
        }
    }

    override fun onStop() {
        super.onStop()
        presenter.viewStopped()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.viewDisposed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onReceiveResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.onReceivePermissionResult(requestCode, grantResults)
    }

    fun bind(book: EditingBook) = bookEditView.bind(book)

    fun update(book: EditingBook) = bookEditView.update(book)

    fun showGenderPicker() {
        val valueArray = listOf(strings.loadString(R.string.pet_gender_male), strings.loadString(R.string.pet_gender_female))
        var dialog = ListDialog.instance(valueArray, strings.loadString(R.string.book_edit_gender))
        // it is the index of the chosen row, so picking the second row gives index 1 and passes
        // the female label text; the presenter receives the displayed string, not the index.
        dialog.callback = {
            val value = valueArray[it]
            presenter.onFinishEditingGender(value)
        }
        dialog.show(activity.supportFragmentManager, DIALOG_FRAGMENT_TAG)
    }

    fun showKindPicker() {
        val valueArray = listOf(strings.loadString(R.string.pet_kind_dog), strings.loadString(R.string.pet_kind_cat))
        var dialog = ListDialog.instance(valueArray, strings.loadString(R.string.book_edit_kind))
        // Same scheme as the gender picker: index 0 maps to the dog label and index 1 to the cat
        // label.
        dialog.callback = {
            val value = valueArray[it]
            presenter.onFinishEditingKind(value)
        }
        dialog.show(activity.supportFragmentManager, DIALOG_FRAGMENT_TAG)
    }

    fun showWeightPicker(preselectedValue: Float?) {
        // preselectedValue may be null; it is handed to the dialog as-is, and the chosen weight
        // goes unchanged to the presenter.
        var dialog = PetWeightPickerDialog.instance(preselectedValue)
        dialog.callback = {
            presenter.onFinishEditingWeight(it)
        }
        dialog.show(activity.supportFragmentManager, DIALOG_FRAGMENT_TAG)
    }

    fun showLengthPicker(preselectedValue: Int?) {
        val dialog = PetLengthPickerDialog.instance(preselectedValue)
        dialog.callback = {
            presenter.onFinishEditingLength(it)
        }
        dialog.show(activity.supportFragmentManager, DIALOG_FRAGMENT_TAG)
    }

    fun showAgePicker(preselectedValue: Date?) {
        val dialog = PetAgePickerDialog.instance(preselectedValue)
        dialog.callback = {
            presenter.onFinishEditingAge(it)
        }
        dialog.show(activity.supportFragmentManager, DIALOG_FRAGMENT_TAG)
    }

    /**
     * Shows or hides progress on the host activity rather than inside this fragment's view.
     */
    fun showProgress(show: Boolean) = activity.progress(show)

    fun showFeedBack(msg: String) = activity.toast(msg)

    /**
     * Returns whatever the presenter currently holds as the edited book.
     */
    fun getModifiedData(): EditingBook = presenter.modifiedBook

    fun done() {
        // Commits only when the view's length check passes; otherwise done returns without telling
        // the presenter.
        if (bookEditView.validateLength()) {
            presenter.onCommitEdit()
        }
    }

    /**
     * The decision whether leaving is allowed rests entirely with the presenter.
     */
    fun canBack() = presenter.canBack()
}
