/*
 * A modal screen holding one switch row for sharing to Facebook, with its logic in a presenter.
 * The activity builds the row, passes the presenter each check change and each lifecycle step, and
 * forwards activity results to it as well. The presenter pushes state back through
 * updateFacebookState.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.usecase.home.presenter.ShareSettingsPresenter
import jp.raltetro.dokonokoapp.view.MenuSwitchCellView
import jp.raltetro.dokonokoapp.view.ModalActivity
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ShareSettingsActivity : ModalActivity() {

    /**
     * Created with the activity object, so it lives exactly as long as this activity instance.
     */
    private val presenter = ShareSettingsPresenter()

    private lateinit var facebookCell: MenuSwitchCellView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        frameLayout {
            backgroundColor = Color.WHITE

            // Must be assigned before presenter.viewCreated(this) runs below, since the lateinit
            // field is read by updateFacebookState and would throw if still unset.
            facebookCell = ankoView({ MenuSwitchCellView(it) }) {
                setTextDrawable(R.drawable.raltetro_facebook_off)
                setOnCheckListener { checked ->
                    presenter.onCheckedChangeFacebook(checked)
                }
                setText(R.string.facebook)
            }.lparams(matchParent, wrapContent)
        }
        setTitle(Resource.loadString(R.string.settings_share))

        // Runs last in onCreate, after the views and the title exist, so the presenter sees a
        // fully built screen.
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The base class handles the result first, and then the presenter gets the same request
        // code, result code and possibly null data.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Updates the icon, text color and switch together, so the row never shows a mix of on and off
     * states; for example, true gives the "on" drawable, blue text and a checked switch.
     */
    fun updateFacebookState(active: Boolean) {
        facebookCell.apply {
            setTextDrawable(if (active) {
                R.drawable.raltetro_facebook_on
            } else {
                R.drawable.raltetro_facebook_off
            })
            setTextColor(if (active) {
                ContextCompat.getColor(context, R.color.blue)
            } else {
                Color.BLACK
            })
            setCheck(active)
        }
    }
}
