/*
 * Builds a popup's content in code with Anko: an image, a description, a line of text carrying a
 * link, and an OK button. Tapping the link opens the store address held in a string resource, and
 * the button closes the activity. The private ViewComponent fills the activity's lateinit fields
 * through its owner, so onCreate must build the view before anything reads those fields.
 */
package jp.raltetro.dokonokoapp.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.util.addLink
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * シェルターアプリ告知ポップアップ
 */
open class ShelterGuidePopupActivity : PopupActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // createView assigns appTextView and doneButton through owner, so this call must come
        // before the next line reads appTextView, or the lateinit access throws.
        addView(ViewComponent().createView(AnkoContext.create(this, this)))
        // Hands addLink the link text loaded from resources, with a callback that runs
        // onClickAppLink.
        this.appTextView.addLink(Resource.loadString(R.string.about_shelter_app_link)) {
            onClickAppLink()
        }
    }

    /**
     * シェルターアプリへのリンクが選択されたときの処理
     */
    private fun onClickAppLink() {
        // ACTION_VIEW with the parsed store address lets the system choose which app opens it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Resource.loadString(R.string.store_link_shelter_app)))
        startActivity(intent)
    }

    private lateinit var appTextView: TextView
    /**
     * Protected in an open class, so subclasses can reach the button once onCreate has built the
     * view.
     */
    protected lateinit var doneButton: RoundedButton

    private class ViewComponent : AnkoComponent<ShelterGuidePopupActivity> {
        override fun createView(ui: AnkoContext<ShelterGuidePopupActivity>): View = with (ui) {
            verticalLayout {
                setPadding(dip(24), dip(16), dip(24), dip(16))

                imageView(R.drawable.raltetro_shelter).lparams(wrapContent, wrapContent) {
                    gravity = Gravity.CENTER_HORIZONTAL
                }

                textView {
                    // dimen already returns pixels, so the PX unit keeps the size from being
                    // scaled a second time.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                    setText(R.string.about_shelter_description)
                }.lparams(matchParent, wrapContent) {
                    setMargins(0, dip(8), 0, dip(8))
                }

                owner.appTextView = textView {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                    setText(R.string.about_shelter_app)
                }.lparams(matchParent, wrapContent)

                // Theme 0 applies no extra theme, and the lambda builds the RoundedButton from the
                // layout's context.
                owner.doneButton = ankoView({ RoundedButton(it) }, 0) {
                    setOnClickListener {
                        owner.finish()
                    }
                    setText(R.string.ok)
                }.lparams(matchParent, wrapContent) {
                    setMargins(0, dip(16), 0, 0)
                }
            }
        }
    }
}
