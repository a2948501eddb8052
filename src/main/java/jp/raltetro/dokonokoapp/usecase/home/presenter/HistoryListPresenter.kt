/*
 * Shows the history activity list: it fixes the interactor to the HISTORY type, supplies a
 * localized title, adds a small centered gray caption as header, and shows a history-specific
 * error when loading fails.
 */
package jp.raltetro.dokonokoapp.usecase.home.presenter

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.usecase.home.domain.UserActivitiesInteractor
import org.jetbrains.anko.UI
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import android.view.ViewGroup

class HistoryListPresenter : ActivitiesPresenter() {

    init {
        interactor = UserActivitiesInteractor(UserActivitiesInteractor.Type.HISTORY)
    }

    override val title: String? get() {
        return Resource.loadString(R.string.history)
    }

    override fun headerView(): View? {
        // With no attached view there is no context to inflate from, so no header is returned.
        val context = view?.context ?: return null
        return context.UI {
            textView(Resource.loadString(R.string.history_header)) {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                textColor = Color.GRAY
                gravity = Gravity.CENTER_HORIZONTAL
                padding = dip(8)
                // Full width and text height, so the caption spans the list and its horizontal
                // centering takes effect.
                layoutParams = ViewGroup.MarginLayoutParams(matchParent, wrapContent)
            }
        }.view
    }

    override fun onFinishLoading(succeed: Boolean) {
        // A successful load shows nothing; only a failure shows the error.
        if (!succeed) {
            view?.showError(Resource.loadString(R.string.error_history))
        }
    }
}
