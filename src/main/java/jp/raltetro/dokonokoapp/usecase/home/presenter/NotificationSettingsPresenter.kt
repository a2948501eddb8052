/*
 * Backs the notification settings screen: it keeps the sound-on flag and ringtone URI in
 * RaltetroPref and syncs per-event notification switches with a server-side NotificationFilter.
 * The activity is held only weakly, so every view update is skipped once the activity is gone. On
 * start the presenter shows the stored sound setting and ringtone title, then loads the filter;
 * switch changes go through onChangeNotificationItem to saveConfigs, and each successful reply
 * replaces the cached filter and redraws the switches. The filter stores muted flags, so a switch
 * reads as on when the matching flag is false.
 */
package jp.raltetro.dokonokoapp.usecase.home.presenter

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.NotificationFilter
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.usecase.home.domain.NotificationSettingsInteractor
import jp.raltetro.dokonokoapp.usecase.home.view.NotificationSettingsActivity
import jp.raltetro.dokonokoapp.view.util.progress
import org.jetbrains.anko.toast
import java.lang.ref.WeakReference

class NotificationSettingsPresenter : PresenterLifecycle<NotificationSettingsActivity> {

    /**
     * Weak, so the presenter does not keep a finished activity alive; null until viewCreated runs.
     */
    private var ref: WeakReference<NotificationSettingsActivity>? = null
    private val interactor = NotificationSettingsInteractor()
    /**
     * Last filter returned by the interactor; null until loadConfigs succeeds, which makes
     * onChangeNotificationItem treat every change as new.
     */
    internal var filter: NotificationFilter? = null

    enum class Item {
        LIKES,
        COMMENT,
        COMMENT_REPLY,
        FOLLOW
    }

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the ringtone picker's reply.
         */
        private var REQUEST_RINGTONE = 909
    }

    private fun getView(): NotificationSettingsActivity? = ref?.get()

    override fun viewCreated(v: NotificationSettingsActivity) {
        ref = WeakReference(v)
    }

    override fun viewStarted(v: NotificationSettingsActivity) {
        getView()?.let {
            it.setSoundNotification(RaltetroPref.soundNotification)
        }
        getView()?.let {
            // getRingtone can return null for a URI it cannot resolve; the title is then null and
            // the ringtone label is left unchanged.
            val ringtone = RingtoneManager.getRingtone(it, Uri.parse(RaltetroPref.ringtone))
            val title = ringtone?.getTitle(it)
            if (title != null) it.setRingtone(title)
        }
        // The filter is fetched again on every start, so the switches reflect the server state
        // each time the screen returns.
        loadConfigs()
    }

    override fun viewResumed() {

    }

    override fun viewPaused() {

    }

    override fun viewStopped() {

    }

    fun onCheckedChangeSound(checked: Boolean) {
        RaltetroPref.soundNotification = checked
        getView()?.setSoundNotification(checked)
    }

    fun onSelectRingtone() {
        getView()?.let { view ->
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            // The stored URI is passed as the current choice so the picker opens with it selected.
            val existing = RaltetroPref.ringtone
            val defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultUri)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existing))
            view.startActivityForResult(intent, REQUEST_RINGTONE)
        }
    }

    fun onChangeNotificationItem(item: Item, value: Boolean) {
        // The filter holds muted flags, so a switched-on item is stored as false
        val enable = !value
        // Example: cached favorite is true (Likes muted) and the user turns Likes on, so value is
        // true and enable is false; false != true, so the change is posted. Repeating the current
        // state posts nothing.
        val isDifferent = filter?.let {
            when (item) {
                Item.LIKES -> enable != it.favorite
                Item.COMMENT -> enable != it.comment
                Item.COMMENT_REPLY -> enable != it.reply
                Item.FOLLOW -> enable != it.follow
            }
        } ?: true

        if (isDifferent) {
            saveConfigs(item, enable)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_RINGTONE) {
            // A null picked URI is the picker's silent choice, so sound is switched off; the
            // stored ringtone URI is kept.
            val uri = result?.getParcelableExtra<Uri?>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            if (uri != null) {
                updateSoundNotification(true)
                RaltetroPref.ringtone = uri.toString()
                getView()?.let {
                    val ringtone = RingtoneManager.getRingtone(it, uri)
                    val title = ringtone.getTitle(it)
                    it.setRingtone(title)
                }
            } else {
                updateSoundNotification(false)
            }
        }
    }

    private fun updateSoundNotification(value: Boolean) {
        RaltetroPref.soundNotification = value
        getView()?.setSoundNotification(value)
    }

    private fun loadConfigs() {
        getView()?.progress(true)
        // The result is applied only while the view is alive; if the activity is gone, the
        // returned filter is not cached.
        interactor.getNotificationConfigs(onSuccess = { filter ->
            getView()?.let {
                it.progress(false)
                this@NotificationSettingsPresenter.filter = filter
                it.showItemSwitchList()
                updateViewState()
            }
        }, onFailure = {
            RaltetroApp.toast(R.string.error_get_notification_configs)
            getView()?.let {
                it.progress(false)
                it.finish()
            }
        })
    }

    private fun saveConfigs(item: Item, value: Boolean, callback: ((Boolean) -> Unit)? = null) {
        getView()?.let { view ->
            view.progress(true)
            // Only the changed item is sent with a value; the other three are null.
            interactor.postNotificationConfigs(
                    favorite = if (item == Item.LIKES) value else null,
                    comment = if (item == Item.COMMENT) value else null,
                    reply = if (item == Item.COMMENT_REPLY) value else null,
                    follow = if (item == Item.FOLLOW) value else null,
                    onSuccess = { filter ->
                        view.progress(false)
                        this@NotificationSettingsPresenter.filter = filter
                        updateViewState()
                        callback?.invoke(true)
                    },
                    onFailure = {
                        when (item) {
                            // value is the inverted muted flag, so assigning it to the switch puts
                            // the switch back to where it was before the user's toggle.
                            Item.LIKES -> view.notifyOnLikes = value
                            Item.COMMENT -> view.notifyOnComment = value
                            Item.COMMENT_REPLY -> view.notifyOnCommentReply = value
                            Item.FOLLOW -> view.notifyOnFollow = value
                        }
                        view.toast(R.string.error_post_notification_configs)
                        view.progress(false)
                        callback?.invoke(false)
                    }
            )
        }
    }

    internal fun updateViewState() {
        // Does nothing until a filter has been loaded or saved; each muted flag is negated into
        // the switch's on state.
        filter?.let {
            getView()?.let { view ->
                view.notifyOnLikes = !it.favorite
                view.notifyOnComment = !it.comment
                view.notifyOnCommentReply = !it.reply
                view.notifyOnFollow = !it.follow
            }
        }
    }
}
