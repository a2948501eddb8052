/*
 * Runs a popup screen for composing a book and hands every lifecycle callback, permission result
 * and activity result to the one BookComposePresenter it owns. The presenter drives the screen by
 * calling back into the public methods. It adds one of three compose views, opens the pet kind
 * picker, sets the icon and kind, shows progress or errors, and reads the entered text. The
 * setters and getters act on whatever topView() returns and dispatch on its type. Getters throw
 * IllegalStateException when the top view has no such field, so getWord works only while
 * MemorialBookComposeView is on top and getDescription only while BookComposeView is.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.presenter.BookComposePresenter
import jp.raltetro.dokonokoapp.model.ClassificationKind
import jp.raltetro.dokonokoapp.view.ListDialog
import jp.raltetro.dokonokoapp.view.PopupActivity
import jp.raltetro.dokonokoapp.view.util.progress

import org.jetbrains.anko.toast

class BookComposePopupActivity : PopupActivity() {
    /**
     * Created with the activity, so one presenter instance serves every view added here and
     * outlives each of them.
     */
    private val presenter = BookComposePresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The entrance view is added before viewCreated, so the presenter already has a view on
        // screen when it starts.
        addView(BookComposeEntranceView(this, presenter))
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
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code and grant results are passed on; the permission names are dropped.
        presenter.onReceivePermissionResult(requestCode, grantResults)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onReceiveResult(requestCode, resultCode, data)
    }

    fun showPetbookComposeView() {
        addView(PetbookComposeView(this, presenter))
    }

    fun showMemorialBookComposeView() {
        addView(MemorialBookComposeView(this, presenter))
    }

    fun showBookComposeView() {
        addView(BookComposeView(this, presenter))
    }

    fun popupPetKindSelect() {
        // The list position picks the kind, so the entries of R.array.pet_kind must stay in the
        // order the when below expects: position 0 is a dog and 1 is a cat.
        val dialog = ListDialog.instance(resources.getStringArray(R.array.pet_kind).toList())
        dialog.callback = {
            val kindName = when (it) {
                0 -> ClassificationKind.DOG
                1 -> ClassificationKind.CAT
                else -> null
            }
            if (kindName != null) {
                presenter.onSelectPetKind(kindName)
            }
        }
        dialog.show(supportFragmentManager, "")
    }

    fun setPetKind(name: String?) {
        // Does nothing when no view is on top or when the top view is BookComposeView, which has
        // no pet kind.
        val topView = topView() ?: return
        if (topView is PetbookComposeView) {
            topView.setPetKind(name)
        } else  if (topView is MemorialBookComposeView) {
            topView.setPetKind(name)
        }
    }

    fun setIcon(uri: Uri?) {
        // A null uri is ignored and the icon already shown stays.
        if (uri == null) {
            return
        }
        val topView = topView() ?: return
        if (topView is PetbookComposeView) {
            topView.setIcon(uri)
        } else  if (topView is MemorialBookComposeView) {
            topView.setIcon(uri)
        } else if (topView is BookComposeView) {
            topView.setIcon(uri)
        }
    }

    fun updateDoneButton() {
        val topView = topView() ?: return
        if (topView is PetbookComposeView) {
            topView.updateDoneButton()
        } else  if (topView is MemorialBookComposeView) {
            topView.updateDoneButton()
        } else if (topView is BookComposeView) {
            topView.updateDoneButton()
        }
    }

    fun showProgress(show: Boolean) {
        progress(show = show)
    }

    fun showError(msg: String) {
        toast(msg)
    }

    fun getName(): String {
        // With nothing on top it throws rather than returning an empty name, as it also does for
        // the entrance view.
        val topView = topView() ?: throw IllegalStateException("unsupported function")
        return if (topView is PetbookComposeView) {
            // PetbookComposeView exposes the name as the property nameText, while the other two
            // views use getNameText().
            topView.nameText
        } else  if (topView is MemorialBookComposeView) {
            topView.getNameText()
        } else if (topView is BookComposeView) {
            topView.getNameText()
        } else {
            throw IllegalStateException("unsupported function")
        }
    }

    fun getWord(): String {
        val topView = topView() ?: throw IllegalStateException("unsupported function")
        return if (topView is MemorialBookComposeView) {
            topView.getWordText()
        } else {
            throw IllegalStateException("unsupported function")
        }
    }

    fun getDescription(): String {
        val topView = topView() ?: throw IllegalStateException("unsupported function")
        return if (topView is BookComposeView) {
            topView.getDescriptionText()
        } else {
            throw IllegalStateException("unsupported function")
        }
    }
}
