/*
 * Base activity for screens shown as modals. It clears the title, shows a back arrow in the action
 * bar and closes the screen when that arrow is pressed. It also forwards permission results to the
 * top-level fragments.
 */
package jp.raltetro.dokonokoapp.view

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import jp.raltetro.dokonokoapp.R

/**
 * モーダルにするためのベースActivity
 */
open class ModalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.raltetro_back)
        // With a null title, the action bar shows only the back indicator.
        title = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Home finishes this activity instead of navigating to a parent, which returns to
            // whichever screen started it.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The permission resolvers ask at the activity level, so the answer goes on to the screen's
     * fragments as well.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each top-level fragment gets every result, whatever its requestCode, so fragments have
        // to filter by their own code; nested child fragments are not reached.
        supportFragmentManager.fragments.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }
}
