/*
 * Reports whether the active network is a connected Wi-Fi link; with no active network, or with
 * another transport type, it returns false.
 */
package jp.raltetro.dokonokoapp.model.net

import android.content.Context
import android.net.ConnectivityManager

import jp.raltetro.dokonokoapp.RaltetroApp

object NetworkStatus {
    fun isWiFiConnected(): Boolean {
        val cm = RaltetroApp.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo ?: return false
        return info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }
}
