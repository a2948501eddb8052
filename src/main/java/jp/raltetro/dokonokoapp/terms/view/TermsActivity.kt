/*
 * Shows a start screen and then a terms screen inside one frame, and records the user's agreement
 * before closing. onCreate builds a colored FrameLayout with the id terms_content and adds the
 * start view to it. The start button calls onPressStart, which stacks the terms view on top, fades
 * it in over 200 ms and loads the agreement URL once the fade ends. Building the terms view
 * assigns termsWebView and agreeButton on the activity. The agree button stays disabled until a
 * page finishes without a reported error, and pressing it sets isAgreedWithTerms and finishes the
 * activity.
 */
package jp.raltetro.dokonokoapp.terms.view

import android.animation.Animator
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.RoundedButton
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.webView
import org.jetbrains.anko.wrapContent

class TermsActivity : AppCompatActivity() {

    private val strings = Resource
    /**
     * Assigned only when TermsViewComponent builds its view, so reading it before onPressStart
     * throws UninitializedPropertyAccessException.
     */
    lateinit var agreeButton: RoundedButton
    /**
     * Set by TermsViewComponent during onPressStart, before the fade listener that calls loadUrl
     * on it can run.
     */
    private lateinit var termsWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        val frame = frameLayout {
            // The id lets onPressStart find this frame again and stack the terms view onto it.
            id = R.id.terms_content
            setBackgroundColor(ContextCompat.getColor(this@TermsActivity, R.color.colorPrimary))
        }
        // The activity is passed as both context and owner, so the component's click listener can
        // reach onPressStart through owner.
        frame.addView(
                StartViewComponent().createView(AnkoContext.create(this, this))
        )
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * The override is empty, so back presses are ignored and the screen can only be left through
     * onPressAgree.
     */
    override fun onBackPressed() {
        // Do not allow pop the view. only when user agrees the terms.
    }

    internal fun onPressStart() {
        // Adds another view and go to the next view: TermsView.
        val view = TermsViewComponent().createView(AnkoContext.create(this, this))
        // The view starts fully transparent and is added after the start view, so the FrameLayout
        // draws it on top while it fades in over the start screen.
        view.alpha = 0f
        view.visibility = View.VISIBLE
        (findViewById<View>(R.id.terms_content) as FrameLayout).addView(view)

        view.animate()
                .alpha(1f)
                .setDuration(200)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {}
                    override fun onAnimationCancel(animation: Animator?) {}
                    override fun onAnimationRepeat(animation: Animator?) {}
                    // The URL is loaded only after the fade has finished, so loading starts once
                    // the terms view is fully visible.
                    override fun onAnimationEnd(animation: Animator?) {
                        // Load terms
                        termsWebView.loadUrl(strings.loadString(R.string.url_agreement))
                    }
                })
                .start()
    }

    internal fun onPressAgree() {
        // The flag is set before finish, so it is already stored on the repository when the
        // activity closes.
        RaltetroApp.accountRepository.isAgreedWithTerms = true
        // Finishes terms page.
        finish()
    }

    internal class StartViewComponent : AnkoComponent<TermsActivity> {

        override fun createView(ui: AnkoContext<TermsActivity>): View {
            return with(ui) {
                frameLayout {
                    verticalLayout {
                        gravity = Gravity.CENTER_HORIZONTAL
                        imageView{
                            setImageResource(R.drawable.raltetro_startup_title)
                        }.lparams(width = wrapContent, height = wrapContent)
                        imageView {
                            setImageResource(R.drawable.raltetro_startup_subtitle)
                        }.lparams(width = wrapContent, height = wrapContent) {
                            setMargins(0,dip(14),0,0)
                        }
                        imageView {
                            setImageResource(R.drawable.raltetro_startup_dog)
                        }.lparams(width = wrapContent, height = wrapContent) {
                            setMargins(0,dip(70),0,dip(18))
                        }
                    }.lparams {
                        gravity = Gravity.CENTER
                    }

                    ankoView({ RoundedButton(it, RoundedButton.TYPE_BORDERLESS) }, theme = 0) {
                        textColor = Color.BLACK
                        // owner is the TermsActivity passed to AnkoContext.create, so this calls
                        // back into the activity.
                        setOnClickListener { owner.onPressStart() }
                        setText(R.string.start)
                    }.lparams(width = dip(220), height = wrapContent) {
                        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        // With Gravity.BOTTOM, this margin keeps the 220 dp button 73 dp above the
                        // bottom edge.
                        setMargins(0,0,0,context.dip(73))
                    }
                }
            }
        }
    }

    internal class TermsViewComponent : AnkoComponent<TermsActivity> {

        override fun createView(ui: AnkoContext<TermsActivity>): View {
            val topH = ui.ctx.dip(64)
            val bottomH = ui.ctx.dip(64)
            // There is one flag per createView call, and it is shared by the client's callbacks
            // below, which run one after another.
            var hasError = false
            return with(ui) {
                frameLayout {
                    textView {
                        text = "Raltetro"
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26f)
                        textColor = Color.BLACK
                        gravity = Gravity.CENTER
                    }.lparams {
                        width = wrapContent
                        height = topH
                        gravity = Gravity.CENTER_HORIZONTAL
                    }

                    frameLayout {
                        setBackgroundResource(R.drawable.raltetro_rounded_frame)
                        webView {
                            setBackgroundColor(Color.TRANSPARENT)
                            webViewClient = object : WebViewClient() {
                                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                }

                                override fun onPageFinished(view: WebView?, url: String?) {
                                    // Example: a load reports an error, so hasError becomes true;
                                    // the following onPageFinished clears the flag and reloads the
                                    // same URL after 1000 ms, and the agree button stays disabled.
                                    // This repeats for each failed attempt.
                                    if (hasError) {
                                        hasError = false
                                        // Retry again in 1 second later.
                                        Handler().postDelayed({
                                            url?.let { view?.loadUrl(it) }
                                        }, 1000)
                                    } else {
                                        // Enabling happens only after a load that reported no
                                        // error, so the terms must have loaded at least once
                                        // before the user can agree.
                                        owner.agreeButton.isEnabled = true
                                    }
                                }

                                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                                    hasError = true
                                }

                            }
                            // Exposes this WebView to the activity, which loads the agreement URL
                            // into it in onPressStart.
                            owner.termsWebView = this
                            setPadding(context.dip(8), 0, context.dip(8), 0)
                        }.lparams(width = matchParent, height = matchParent) {
                        }
                    }.lparams(width = matchParent, height = ScreenInfo.height - topH - bottomH - context.dip(24)) {
                        // The height leaves room for the 64 dp title, a 64 dp button strip and 24
                        // dp more. For example, with a density of 2 and ScreenInfo.height of 1280,
                        // the height is 1280 - 128 - 128 - 48 = 976.
                        setMargins(context.dip(16), topH, context.dip(16), 0)
                    }

                    // The button starts disabled, and onPageFinished enables it through this field
                    // after an error-free load.
                    owner.agreeButton = ankoView({ RoundedButton(it, RoundedButton.TYPE_BORDERLESS) }, theme = 0) {
                        textColor = Color.BLACK
                        isEnabled = false
                        setOnClickListener { ui.owner.onPressAgree() }
                        setText(R.string.agree)
                    }

                    // The layout params are applied in a separate statement, after the button has
                    // been stored on owner.
                    owner.agreeButton.lparams(width = dip(220), height = wrapContent) {
                        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        setMargins(0,0,0,context.dip(16))
                    }
                }
            }
        }
    }
}
