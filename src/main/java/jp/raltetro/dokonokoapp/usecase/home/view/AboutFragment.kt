package jp.raltetro.dokonokoapp.usecase.home.view

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.usecase.home.presenter.AboutPresenter
import jp.raltetro.dokonokoapp.view.MenuCellView
import jp.raltetro.dokonokoapp.view.ShelterGuidePopupActivity
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.support.v4.UI

class AboutFragment : Fragment(), AboutView {
    /**
     * One presenter per fragment instance, kept across all lifecycle calls.
     */
    val presenter = AboutPresenter()

    /**
     * Anko builders assemble the hierarchy instead of XML, so the inflater is unused and the root
     * scroll view is returned.
     */
    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? = UI {
        scrollView {
            backgroundColor = Color.WHITE
            verticalLayout {
                ankoView({ MenuCellView(it) }) {
                    setOnClickListener { presenter.agreementPressed() }
                    setText(R.string.about_agreement)
                }.lparams(matchParent, wrapContent)

                ankoView({ MenuCellView(it) }) {
                    setOnClickListener { presenter.privacyPolicyPressed() }
                    setText(R.string.about_pp)
                }.lparams(matchParent, wrapContent)

                ankoView({ MenuCellView(it) }) {
                    setOnClickListener { presenter.demandPressed() }
                    setText(R.string.about_demand)
                }.lparams(matchParent, wrapContent)

                ankoView({ MenuCellView(it) }) {
                    setOnClickListener { presenter.licensePressed() }
                    setText(R.string.about_license)
                }.lparams(matchParent, wrapContent)

                ankoView({ MenuCellView(it) }) {
                    setOnClickListener { presenter.shelterPressed() }
                    setText(R.string.about_shelter)
                }

                // Display-only cell with no click listener, showing the presenter's version string
                // at build time.
                ankoView({ MenuCellView(it) }) {
                    setText(presenter.getAppVersion())
                }.lparams(matchParent, wrapContent)

                textView {
                    // The dimension is already in pixels, so unit PX keeps it from being scaled
                    // twice.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font).toFloat())
                    // Adds 16 px between lines, multiplier left at 1.
                    setLineSpacing(16f, 1f)
                    setText(Resource.loadString(R.string.copyright))
                }.lparams(wrapContent, wrapContent) { margin = context.dip(16) }
            }.lparams(matchParent, wrapContent)
        }
    }.view

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter receives this view here and in onStart; pause, resume and stop pass none.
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
     * Throws ClassCastException if attached to another activity type.
     */
    override fun setTitle(title: String) {
        (activity as HomeDetailActivity).setTitle(title)
    }

    override fun showWebView(url: String, title: String) {
        (activity as HomeDetailActivity).addFragment(WebViewFragment.createInstance(url, title))
    }

    override fun showTextView(text: String, title: String) {
        (activity as HomeDetailActivity).addFragment(TextViewFragment.createInstance(text, title))
    }

    override fun showShelterPopup() {
        startActivity(Intent(activity, ShelterGuidePopupActivity::class.java))
    }

    /**
     * ACTION_SENDTO with the parsed URI as recipient; the body travels in EXTRA_TEXT.
     */
    override fun openMail(to: String, body: String) {
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(to))
                .putExtra(Intent.EXTRA_TEXT, body))
    }
}
