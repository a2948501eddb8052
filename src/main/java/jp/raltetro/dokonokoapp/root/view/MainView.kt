/*
 * Operations the main screen offers: opening other screens, choosing, capturing and editing media,
 * switching tabs and updating the action menu.
 */
package jp.raltetro.dokonokoapp.root.view

import android.support.v4.app.Fragment

import jp.raltetro.dokonokoapp.account.view.AccountNavigationView
import jp.raltetro.dokonokoapp.photo.model.Media
import jp.raltetro.dokonokoapp.root.model.TabId

interface MainView {
    fun setTitle(title: String)
    /**
     * A caller that omits addToStack gets true.
     */
    fun addFragment(fragment: Fragment, addToStack: Boolean = true)
    fun showPostWithUuid(uuid: String)
    fun showBookWithIdentifier(identifier: String, bookType: String)
    fun showBookComposeView()
    fun showMissings()
    fun showAccountNavigationView(step: AccountNavigationView.Step, reason: String)
    fun showHomeView()
    fun showPasswordChangeView(token: String)
    fun reloadView()
    fun updateActionMenu(menuResId: Int?)
    fun showInitialView()
    fun showPhotoChooser()
    fun openCamera()
    fun openPhotoGallery()
    fun openVideoGallery()
    fun openQRReader()
    fun showPhotoCropView(media: Media)
    fun showVideoEditView(srcPath: String, trimming: Boolean)

    /**
     * Both tab methods use TabId, so tab reads and writes share one set of identifiers.
     */
    fun selectTab(tabId: TabId)
    fun currentTab(): TabId

    fun markNewArrivedNewsIcon(mark: Boolean)
}
