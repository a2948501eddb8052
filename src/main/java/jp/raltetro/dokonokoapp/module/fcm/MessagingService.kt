/*
 * Turns each incoming FCM data message into a system notification that opens MainActivity, and
 * forwards new tokens onto the EventBus as InstanceIdService.TokenEvent. The notification text
 * comes from the payload's message field. Its sound comes from RaltetroPref, when that preference
 * allows it.
 */
package jp.raltetro.dokonokoapp.module.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.root.view.MainActivity
import org.greenrobot.eventbus.EventBus

class MessagingService : FirebaseMessagingService() {
    /**
     * Firebase hands a refreshed token here; it goes the way InstanceIdService.onTokenRefresh
     * sends one.
     */
    override fun onNewToken(token: String) {
        EventBus.getDefault().post(InstanceIdService.TokenEvent(token))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        message.data.apply {
            // A payload without a message key gives an empty body, and the null title makes
            // sendNotification fall back to the app name.
            sendNotification(null, get("message") ?: "")
        }
    }

    private fun sendNotification(title: String?, messageBody: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP brings a running MainActivity forward and closes the activities above it,
            // rather than stacking another copy.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(MainActivity.EXTRA_FROM_NOTIFICATION, true)
        }

        // With request code 0 and FLAG_ONE_SHOT, this intent can be sent only once.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        val soundUri = Uri.parse(RaltetroPref.ringtone)
        val notificationBuilder = NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(title ?: Resource.loadString(R.string.app_name))
                .setContentText(messageBody)
                .setColor(ContextCompat.getColor(baseContext, R.color.colorAccent))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
        if (RaltetroPref.soundNotification) {
            notificationBuilder.setSound(soundUri)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 0 means each new message replaces the previous notification instead of
        // adding another one.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
