/*
 * Reuses the ShelterGuidePopupActivity popup and relabels its done button as "next". Pressing the
 * button opens LocationPickerActivity limited to shelter POIs. On RESULT_OK the picker's result
 * Intent is passed back unchanged to this activity's caller, and this activity finishes either
 * way.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Intent
import android.os.Bundle

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.map.view.LocationPickerActivity
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.ShelterGuidePopupActivity

class BookShelterRegistrationActivity : ShelterGuidePopupActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        doneButton.apply {
            text = Resource.loadString(R.string.next)
            setOnClickListener {
                pickShelter()
            }
        }
    }

    private fun pickShelter() {
        startActivityForResult(
                Intent(this, LocationPickerActivity::class.java)
                        .putExtra(LocationPickerActivity.EXTRA_POI_SOURCE, LocationPickerActivity.PoiSource.SHELTER.ordinal)
                        .putExtra(LocationPickerActivity.EXTRA_CAPTION, Resource.loadString(R.string.ark_caption)),
                REQUEST_SHELTER
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_SHELTER -> {
                if (resultCode == RESULT_OK) {
                    // Without this call the caller gets the Activity default result,
                    // RESULT_CANCELED.
                    setResult(RESULT_OK, data)
                }
                // This also runs on cancel, so backing out of the picker closes the popup too.
                finish()
            }
        }
    }

    companion object {
        /**
         * The code only has to be distinct among the requests this activity starts.
         */
        private val REQUEST_SHELTER = 8383
    }
}
