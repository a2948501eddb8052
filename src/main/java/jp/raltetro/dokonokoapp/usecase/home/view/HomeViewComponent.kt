/*
 * Builds the content view for one home screen variant.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.content.Context
import android.view.View

interface HomeViewComponent {
    fun loadView(context: Context): View
}
