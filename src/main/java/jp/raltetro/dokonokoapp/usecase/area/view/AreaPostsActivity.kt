/*
 * Modal screen that shows posts near a location: it reads a LatLng and a radius value from its
 * launching intent and hosts an AreaPostsFragment built from them, under a fixed title.
 */
package jp.raltetro.dokonokoapp.usecase.area.view

import android.os.Bundle

import com.google.android.gms.maps.model.LatLng

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.ModalActivity

class AreaPostsActivity : ModalActivity() {

    companion object {
        val EXTRA_LATLNG = "latlng"
        val EXTRA_WITHIN = "within"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            val latlng = intent.getParcelableExtra<LatLng>(EXTRA_LATLNG)
            val within = intent.getIntExtra(EXTRA_WITHIN, 0)
            if (latlng != null) {
                supportFragmentManager.beginTransaction()
                    .add(
                        android.R.id.content,
                        AreaPostsFragment.instance(latlng.latitude, latlng.longitude, within)
                    )
                    .commit()
            }
        }
        title = Resource.loadString(R.string.area_nearby_posts)
    }
}
