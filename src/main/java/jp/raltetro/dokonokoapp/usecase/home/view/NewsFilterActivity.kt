/*
 * Shows a modal screen with three switch rows (favorite, comment, follow) inside a vertical scroll
 * layout and exposes each row as a filter flag. The flags read and write the inverse of the switch
 * state. onCreate builds the switches before calling presenter.viewCreated, so the presenter can
 * use the flags from then on. Every lifecycle step after that is forwarded to the presenter in the
 * same order.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.os.Bundle
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.usecase.home.presenter.NewsFilterPresenter
import jp.raltetro.dokonokoapp.view.MenuSwitchCellView
import jp.raltetro.dokonokoapp.view.ModalActivity
import org.jetbrains.anko.ankoView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class NewsFilterActivity: ModalActivity() {

    /**
     * The presenter is handed this activity only in viewCreated and viewStarted; the later
     * lifecycle calls pass nothing.
     */
    private val presenter = NewsFilterPresenter()

    // A checked switch means the item is not filtered out
    var filterFavorite: Boolean
        get() = !favoriteSwitch.isChecked()
        set(value) {
            // For example, filterFavorite = true unchecks the switch, and the getter then returns
            // !false, which is true.
            favoriteSwitch.setCheck(!value)
        }

    var filterComment: Boolean
        get() = !commentSwitch.isChecked()
        set(value) {
            commentSwitch.setCheck(!value)
        }

    var filterFollow: Boolean
        get() = !followSwitch.isChecked()
        set(value) {
            followSwitch.setCheck(!value)
        }

    /**
     * These are assigned only in onCreate, so reading or setting any filter flag earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var favoriteSwitch: MenuSwitchCellView
    private lateinit var commentSwitch: MenuSwitchCellView
    private lateinit var followSwitch: MenuSwitchCellView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Resource.loadString(R.string.news_filter)

        // ScrollViewの設定
        scrollView {
            verticalLayout {
                favoriteSwitch = ankoView({ MenuSwitchCellView(it) }) {
                    setText(R.string.settings_notification_like)
                }.lparams(matchParent, wrapContent)
                commentSwitch = ankoView({ MenuSwitchCellView(it) }) {
                    setText(R.string.settings_notification_comment)
                }.lparams(matchParent, wrapContent)
                followSwitch = ankoView({ MenuSwitchCellView(it) }) {
                    setText(R.string.settings_notification_follow)
                }.lparams(matchParent, wrapContent)

            }
        }

        // This runs after all three switches are assigned, so the presenter can touch the filter
        // flags here.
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

}
