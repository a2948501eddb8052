/*
 * List fragment for posts around a point: instance packs latitude, longitude and within into the
 * arguments bundle, and onCreate reads them back to build the presenter and adapter.
 */
package jp.raltetro.dokonokoapp.usecase.area.view

import android.os.Bundle

import jp.raltetro.dokonokoapp.post.view.PostsListAdapter
import jp.raltetro.dokonokoapp.post.view.PostsListFragment
import jp.raltetro.dokonokoapp.usecase.area.presenter.AreaPostsPresenter

class AreaPostsFragment : PostsListFragment() {

    companion object {
        private val ARG_LAT = "latitude"
        private val ARG_LNG = "longitude"
        private val ARG_WITHIN = "within"

        fun instance(lat: Double, lng: Double, within: Int): AreaPostsFragment {
            val fragment = AreaPostsFragment()
            val b = Bundle()
            b.putDouble(ARG_LAT, lat)
            b.putDouble(ARG_LNG, lng)
            b.putInt(ARG_WITHIN, within)
            fragment.arguments = b
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! means the fragment must be created through instance(); the arguments bundle is
        // kept across recreation, so the presenter is rebuilt from the same values each time.
        val lat = arguments!!.getDouble(ARG_LAT)
        val lng = arguments!!.getDouble(ARG_LNG)
        val within = arguments!!.getInt(ARG_WITHIN)
        presenter = AreaPostsPresenter(lat, lng, within)
        adapter = PostsListAdapter(requireActivity())
    }
}
