// Stand-in for android.support.v7.app.NotificationCompat, which the support library dropped after
// 26.x: as there, its Builder is the v4 one.
package android.support.v7.app

import android.content.Context

class NotificationCompat {
    @Suppress("DEPRECATION")
    open class Builder(context: Context) : android.support.v4.app.NotificationCompat.Builder(context)
}
