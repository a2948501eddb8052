/*
 * Picks a ReverseGeocoder by Android API level: the shared APIReverseGeocoder object below level
 * 17, otherwise a new DefaultReverseGeocoder on the application context on each call.
 */
package jp.raltetro.dokonokoapp.model.location

import android.os.Build

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.module.geocoding.APIReverseGeocoder
import jp.raltetro.dokonokoapp.module.geocoding.DefaultReverseGeocoder
import jp.raltetro.dokonokoapp.module.geocoding.ReverseGeocoder

object RaltetroGeocoder {
    fun instance(): ReverseGeocoder {
        if (Build.VERSION.SDK_INT < 17) {
            return APIReverseGeocoder
        }
        return DefaultReverseGeocoder(RaltetroApp.context)
    }
}
