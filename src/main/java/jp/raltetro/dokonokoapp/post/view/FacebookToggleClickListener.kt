/*
 * Handles clicks on the Facebook share toggle: flips the text view's selected state, then tells
 * the activity's presenter about the result.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.View
import android.widget.TextView

/**
 * Facebook投稿トグルクリックリスナ
 */
internal class FacebookToggleClickListener(private val textView: TextView, private val activity: PostComposeActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        textView.isSelected = !textView.isSelected
        // The flip comes first, so the presenter receives the state now shown.
        activity.presenter.onClickFacebook(textView.isSelected)
    }
}
