/*
 * Modal screen for editing a mail address. It builds a single-line email field filled from
 * EXTRA_MAIL_ADDRESS, hands itself to a MailEditPresenter, and forwards lifecycle events to it.
 * The public mailAddress property exposes the field's current text to anyone holding the activity,
 * such as that presenter. Choosing the done menu item hides the keyboard and leaves the rest to
 * presenter.onDone.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.usecase.home.presenter.MailEditPresenter
import jp.raltetro.dokonokoapp.view.ModalActivity
import jp.raltetro.dokonokoapp.view.util.hideKeyboard
import jp.raltetro.dokonokoapp.view.util.showKeyboard

import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.verticalLayout

class MailEditActivity : ModalActivity() {

    /**
     * Assigned while onCreate builds the layout; reading mailAddress before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mailEditText: EditText
    val mailAddress: CharSequence?
        get() = mailEditText.text
    private val presenter = MailEditPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = Resource.loadString(R.string.settings_mail)

        verticalLayout {
            padding = dip(16)
            mailEditText = editText {
                setText(intent.getStringExtra(EXTRA_MAIL_ADDRESS))
                singleLine = true
                imeOptions = EditorInfo.IME_ACTION_DONE
                // The flags combine the text class with the email variation so the keyboard offers
                // address input.
                inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
            }
        }

        // Runs after the layout is built, so mailEditText is already set when the presenter gets
        // the activity.
        presenter.viewCreated(this)

        // Focus comes first so the keyboard opens for this field.
        mailEditText.requestFocus()
        mailEditText.showKeyboard()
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

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.done -> {
                // The keyboard is hidden before the presenter acts on the done action.
                mailEditText.hideKeyboard()
                presenter.onDone()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Intent key for the address shown in the field when the screen opens.
         */
        val EXTRA_MAIL_ADDRESS = "mailAddress"
    }
}
