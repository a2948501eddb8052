/*
 * Hosts BookEditFragment in a modal screen: it builds the fragment from the intent's editing book
 * and missing flag, and adds a Done menu item. Done and back presses are passed to the fragment,
 * which decides when the screen may close.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.model.EditingBook
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.ModalActivity
import org.parceler.Parcels

class BookEditActivity : ModalActivity() {
    private lateinit var bookEditFragment: BookEditFragment

    private val strings = Resource

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // The fragment is only created on a fresh start. After recreation the FragmentManager has
        // already restored it, so it is looked up by container id; adding it again would stack two
        // copies.
        if (savedInstanceState == null) {
            // The extra must hold a Parceler-wrapped EditingBook; the cast throws if it is missing
            // or of another type.
            val editingBook = Parcels.unwrap(intent.getParcelableExtra(EXTRA_EDITING_BOOK)) as EditingBook
            // Defaults to false when the caller gives no flag.
            val isMissing = intent.getBooleanExtra(EXTRA_IS_MISSING, false)
            bookEditFragment = BookEditFragment.instance(editingBook, isMissing)
            supportFragmentManager.beginTransaction().add(android.R.id.content, bookEditFragment).commit()
        } else {
            bookEditFragment = supportFragmentManager.findFragmentById(android.R.id.content) as BookEditFragment
        }

        setTitle(strings.loadString(R.string.edit_profile))
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.done -> {
            bookEditFragment.done()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back only closes the screen when the fragment allows it; otherwise the press is consumed
     * here with no effect.
     */
    override fun onBackPressed() {
        if (bookEditFragment.canBack()) {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Intent extra keys read in onCreate; callers must use these exact keys.
         */
        val EXTRA_EDITING_BOOK = "editingBook"

        val EXTRA_IS_MISSING = "isMissing"


        private val DIALOG_FRAGMENT_TAG = "BookEditActivityDialogFragmentTag"
    }
}
