/*
 * Drives the About screen. The view is held from creation or start until stop, and the title is
 * set on resume. Each button press becomes a call on the view with strings loaded from Resource,
 * such as a web page URL and title, a mail draft, or license text from AboutInteractor.
 */
package jp.raltetro.dokonokoapp.usecase.home.presenter

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.usecase.home.domain.AboutInteractor
import jp.raltetro.dokonokoapp.usecase.home.view.AboutView

class AboutPresenter : PresenterLifecycle<AboutView> {

    /**
     * Cleared in viewStopped, so presses handled after stop do nothing because every use goes
     * through a safe call.
     */
    private var view: AboutView? = null

    private val interactor = AboutInteractor()
    private val strings = Resource

    override fun viewCreated(v: AboutView) {
        view = v
    }

    override fun viewStarted(v: AboutView) {
        view = v
    }

    override fun viewResumed() {
        view?.setTitle(strings.loadString(R.string.app_name))
    }

    override fun viewPaused() {

    }

    override fun viewStopped() {
        view = null
    }

    fun getAppVersion() =
        strings.loadString(R.string.about_version, RaltetroApp.version)

    fun agreementPressed() {
        view?.showWebView(
            strings.loadString(R.string.url_agreement),
            strings.loadString(R.string.about_agreement)
        )
    }

    fun privacyPolicyPressed() {
        view?.showWebView(
            strings.loadString(R.string.url_privacy_policy),
            strings.loadString(R.string.about_pp)
        )
    }

    fun demandPressed() {
        val accountRepository = RaltetroApp.accountRepository
        // A signed-in user gets a support-id line built from their user id. Otherwise the suffix
        // is empty and the mail body is only the filled template.
        val supportId = if (accountRepository.isSignIn) {
            strings.loadString(R.string.demand_support_id, accountRepository.userAccount!!.user.id.toString())
        } else {
            ""
        }

        // The template arguments are, in order, the OS version prefixed with Android, brand and
        // model joined by a space, and the app version. The support id is appended after
        // formatting.
        view?.openMail(
            strings.loadString(R.string.mailto_support),
            strings.loadString(R.string.demand_template, "Android ${RaltetroApp.osVersion}", "${RaltetroApp.brandName} ${RaltetroApp.modelName}", "${RaltetroApp.version}") + supportId
        )
    }


    fun licensePressed() {
        view?.showTextView(
            interactor.getLicenseText(),
            strings.loadString(R.string.about_license)
        )
    }

    fun shelterPressed() {
        view?.showShelterPopup()
    }
}
