/*
 * Builds a notification settings screen in code with Anko. It has a sound switch, a ringtone row,
 * and a hidden block of four switches, one per notification type. Every user action and lifecycle
 * callback is passed to the presenter, which drives the screen back through the public setters and
 * the notifyOn properties. The presenter gets the activity in viewCreated, before any view exists,
 * and again in viewStarted. The per-type block stays invisible until showItemSwitchList is called.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.usecase.home.presenter.NotificationSettingsPresenter
import jp.raltetro.dokonokoapp.view.MenuSwitchCellView
import jp.raltetro.dokonokoapp.view.ModalActivity
import org.jetbrains.anko.*

class NotificationSettingsActivity : ModalActivity() {
    // Assigned only while onCreate builds the layout; reading any of these lateinit views earlier
    // throws UninitializedPropertyAccessException.
    private lateinit var soundSwitch: MenuSwitchCellView
    private lateinit var ringtoneMenuCell: SettingValueCell
    private lateinit var itemSwitchLayout: ViewGroup
    private lateinit var likeItemSwitch: MenuSwitchCellView
    private lateinit var commentItemSwitch: MenuSwitchCellView
    private lateinit var commentReplyItemSwitch: MenuSwitchCellView
    private lateinit var followItemSwitch: MenuSwitchCellView

    // One presenter per activity instance, created with the activity so it exists before onCreate
    // calls into it.
    private val presenter = NotificationSettingsPresenter()

    // No backing field: the checked state lives only in the switch. Reading or writing it before
    // onCreate has built the views throws.
    var notifyOnLikes: Boolean
        get() = likeItemSwitch.isChecked()
        set(value) {
            likeItemSwitch.setCheck(value)
        }

    var notifyOnComment: Boolean
        get() = commentItemSwitch.isChecked()
        set(value) {
            commentItemSwitch.setCheck(value)
        }

    var notifyOnCommentReply: Boolean
        get() = commentReplyItemSwitch.isChecked()
        set(value) {
            commentReplyItemSwitch.setCheck(value)
        }

    var notifyOnFollow: Boolean
        get() = followItemSwitch.isChecked()
        set(value) {
            followItemSwitch.setCheck(value)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Resource.loadString(R.string.settings_notification)

        // Called before scrollView below builds the views, so none of the lateinit views are
        // assigned yet during this call.
        presenter.viewCreated(this)

        scrollView {
            backgroundColor = Color.WHITE

            verticalLayout {
                // Sound settings
                soundSwitch = MenuSwitchCellView(context).apply {
                    setOnCheckListener {
                        presenter.onCheckedChangeSound(it)
                    }
                    setText(R.string.settings_notification_sound)
                }
                addView(soundSwitch, LinearLayout.LayoutParams(matchParent, wrapContent))

                // A tap only notifies the presenter. Any result from the picker it opens comes
                // back through onActivityResult, which forwards to the presenter.
                ringtoneMenuCell = SettingValueCell(context).apply {
                    setOnClickListener { presenter.onSelectRingtone() }
                    setTitle(R.string.settings_notification_sound_ringtone)
                }
                addView(ringtoneMenuCell, LinearLayout.LayoutParams(matchParent, wrapContent))

                // Notify items
                itemSwitchLayout = verticalLayout {
                    // INVISIBLE rather than GONE, so the block keeps its space in the layout while
                    // hidden.
                    visibility = View.INVISIBLE
                    textView {
                        setTextColor(ContextCompat.getColor(applicationContext, R.color.blue))
                        // dimen returns a pixel size, so the unit is given as PX to keep Android
                        // from scaling the value a second time.
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                        setText(R.string.settings_notification_item)
                    }.lparams(wrapContent, wrapContent) {
                        setMargins(dip(16), dip(16), dip(16), dip(8))
                    }

                    likeItemSwitch = MenuSwitchCellView(context).apply {
                        setOnCheckListener {
                            // Each type switch reports its own Item value with the new checked
                            // state, so one presenter method handles all four.
                            presenter.onChangeNotificationItem(NotificationSettingsPresenter.Item.LIKES, it)
                        }
                        setText(R.string.settings_notification_like)
                    }
                    addView(likeItemSwitch, LinearLayout.LayoutParams(matchParent, wrapContent))

                    commentItemSwitch = MenuSwitchCellView(context).apply {
                        setOnCheckListener {
                            presenter.onChangeNotificationItem(NotificationSettingsPresenter.Item.COMMENT, it)
                        }
                        setText(R.string.settings_notification_comment)
                    }
                    addView(commentItemSwitch, LinearLayout.LayoutParams(matchParent, wrapContent))

                    commentReplyItemSwitch = MenuSwitchCellView(context).apply {
                        setOnCheckListener {
                            presenter.onChangeNotificationItem(NotificationSettingsPresenter.Item.COMMENT_REPLY, it)
                        }
                        setText(R.string.settings_notification_comment_reply)
                    }
                    addView(commentReplyItemSwitch, LinearLayout.LayoutParams(matchParent, wrapContent))

                    followItemSwitch = MenuSwitchCellView(context).apply {
                        setOnCheckListener {
                            presenter.onChangeNotificationItem(NotificationSettingsPresenter.Item.FOLLOW, it)
                        }
                        setText(R.string.settings_notification_follow)
                    }
                    addView(followItemSwitch, LinearLayout.LayoutParams(matchParent, wrapContent))
                }.lparams(matchParent, wrapContent)
            }.lparams(matchParent, wrapContent)
        }
    }

    // The activity is passed again here, unlike the resume, pause and stop calls, which take no
    // arguments.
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

    // Forwards every result, whatever the request code, and leaves the presenter to decide which
    // results to handle.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    // Keeps the ringtone row in step with the switch. For example, false turns the switch off and
    // sets the row to GONE, which removes its space as well.
    fun setSoundNotification(sound: Boolean) {
        soundSwitch.setCheck(sound)
        ringtoneMenuCell.visibility =  if (sound) View.VISIBLE else View.GONE
    }

    fun setRingtone(name: String) {
        ringtoneMenuCell.setValue(name)
    }

    // One-way: nothing in this class sets the block back to invisible after this call.
    fun showItemSwitchList() {
        itemSwitchLayout.visibility = View.VISIBLE
    }
}
