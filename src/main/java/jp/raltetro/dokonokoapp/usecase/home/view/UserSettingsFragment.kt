/*
 * Builds the user settings screen as a white scrolling vertical list of one value cell for the
 * email and five menu cells, each sending its click to the presenter. Lifecycle callbacks are also
 * forwarded to the presenter, which gets this fragment in viewCreated and viewStarted and reports
 * back through setTitle, bindUser, confirmDeleteAccount and onSignOut. bindUser relies on
 * emailCell, which is assigned only while the view is built.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.usecase.home.presenter.UserSettingsPresenter
import jp.raltetro.dokonokoapp.view.MenuCellView

import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

// Creates a SettingValueCell, applies init and adds it to this manager.
private inline fun ViewManager.settingValueCell(init: SettingValueCell.() -> Unit): SettingValueCell {
    val cell = SettingValueCell(AnkoInternals.getContext(this))
    // init runs before addView, so the title and click listener are set before the cell joins its
    // parent.
    cell.init()
    AnkoInternals.addView(this, cell)
    return cell
}

// Creates a MenuCellView, applies init and adds it to this manager.
private inline fun ViewManager.menuCell(init: MenuCellView.() -> Unit): MenuCellView {
    val cell = MenuCellView(AnkoInternals.getContext(this))
    cell.init()
    AnkoInternals.addView(this, cell)
    return cell
}

class UserSettingsFragment : Fragment() {

    /**
     * Each fragment instance creates and owns its own presenter for as long as the fragment
     * exists.
     */
    val presenter: UserSettingsPresenter = UserSettingsPresenter()

    /**
     * Assigned in onCreateView; reading it earlier, as bindUser does, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var emailCell : SettingValueCell

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return UI {
            scrollView {

                backgroundColor = Color.WHITE

                verticalLayout {

                    // Kept in a field so that bindUser can change the shown value after layout.
                    emailCell = settingValueCell {
                        setOnClickListener { presenter.mailSettingsPressed() }
                        setTitle(R.string.settings_mail)
                    }.lparams(width = matchParent, height = wrapContent)

                    menuCell {
                        setOnClickListener { presenter.shereSettingsPressed() }
                        setText(R.string.settings_share)
                    }.lparams(width = matchParent, height = wrapContent)

                    menuCell {
                        setOnClickListener { presenter.notificationSettingsPressed() }
                        setText(R.string.settings_notification)
                    }.lparams(width = matchParent, height = wrapContent)

                    menuCell {
                        setOnClickListener { presenter.blockSettingsPressed() }
                        setText(R.string.settings_block_list)
                    }.lparams(width = matchParent, height = wrapContent)

                    menuCell {
                        setOnClickListener { presenter.signOutPressed() }
                        setText(R.string.signout)
                    }.lparams(width = matchParent, height = wrapContent)

                    menuCell {
                        setOnClickListener { presenter.deleteAccountPressed() }
                        setText(R.string.account_delete)
                    }
                }.lparams(width = matchParent, height = wrapContent)

            }
        }.view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter receives the fragment only after the view exists, so its calls back can
        // reach emailCell.
        presenter.viewCreated(this)
    }

    override fun onStart() {
        super.onStart()
        // Start passes the fragment again, while resume, pause and stop pass nothing.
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
     * Requires the host activity to be a HomeDetailActivity; any other host makes the cast throw
     * ClassCastException.
     */
    fun setTitle(title : String) {
        (activity as HomeDetailActivity).setTitle(title)
    }

    fun bindUser(user: User?) {
        // The safe-call chain gives null for a null user or email, and == true turns that into
        // false. A null user or an empty email shows the not_set string, while a value such as
        // "a@b" is shown as it is.
        emailCell.setValue(if (user?.email?.isNotEmpty() == true) {
            user?.email

        } else {
            Resource.loadString(R.string.not_set)
        })
    }

    fun confirmDeleteAccount() {
        // The first argument is the message and the second is the title.
        activity.alert(R.string.account_delete_confirm, R.string.account_delete) {
            // Cancel is the positive button and does nothing. Only the negative delete button
            // calls onDeleteAccount.
            positiveButton(R.string.cancel) {}
            negativeButton(R.string.delete) {
                presenter.onDeleteAccount()
            }

        }.show()
    }

    fun onSignOut() {
        // Signing out closes the host activity, not just this fragment.
        activity.finish()
    }

    /**
     * The presenter decides whether back navigation is allowed.
     */
    fun canBack() = presenter.canBack()
}
