/*
 * Hands out a new FusedLocationProvider, built on the application context, every time instance()
 * is called.
 */
package jp.raltetro.dokonokoapp.model.location

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.module.location.FusedLocationProvider
import jp.raltetro.dokonokoapp.module.location.LocationProvider

object RaltetroLocationProvider {
    fun instance(): LocationProvider = FusedLocationProvider(RaltetroApp.context)
}
