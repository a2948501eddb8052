/*
 * Hosts a MissingInfoEditFragment that edits an EditingMissingInfo unwrapped from the
 * EXTRA_MISSING_INFO parcel extra. The fragment is added under FRAGMENT_TAG so that onBackPressed
 * can look it up, and back navigation proceeds only if that fragment allows it.
 */
package jp.raltetro.dokonokoapp.missing.view

import android.os.Bundle
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.missing.model.EditingMissingInfo
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.ModalActivity
import org.parceler.Parcels

class MissingInfoEditActivity : ModalActivity() {

    companion object {

        private val FRAGMENT_TAG = "missingInfoEditFragment"

        val EXTRA_MISSING_INFO = "missingInfo"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only added on first creation; after recreation the fragment manager restores the
        // existing fragment, so adding it again would create a duplicate.
        if (savedInstanceState == null) {
            val info = Parcels
                .unwrap<EditingMissingInfo>(intent.getParcelableExtra(EXTRA_MISSING_INFO))

            val fragment = MissingInfoEditFragment.instance(info, true)
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment, FRAGMENT_TAG)
                .commit()
        }

        title = Resource.loadString(R.string.missing_board_edit_info)
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
        // Back goes through when the fragment is absent, is another type, or its canBack returns
        // true; otherwise the press is ignored.
        if (fragment == null ||
            (fragment !is MissingInfoEditFragment || fragment.canBack())
        ) {
            super.onBackPressed()
        }
    }
}
