/*
 * Hosts one of several detail screens in a modal activity, chosen by the integer in EXTRA_CONTENT.
 * Every fragment is added under the same tag. addFragment replaces the current screen and pushes
 * it onto the back stack. onBackPressed uses that tag to let a settings screen block going back.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.os.Bundle
import android.support.v4.app.Fragment
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.ModalActivity

class HomeDetailActivity : ModalActivity() {
    companion object {
        val EXTRA_CONTENT = "homeDetailContent"
        val EXTRA_ARGS = "homeDetailArgs"

        val CONTENT_NEWS = 1
        val CONTENT_HISTORY = 2
        val CONTENT_EDIT_PROFILE = 3
        val CONTENT_SETTINGS = 4
        val CONTENT_RULEBOOK = 5
        val CONTENT_ABOUT = 6

        private val FRAGMENT_TAG = "homeDetailFragments"
    }

    private val strings = Resource

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the fragment manager restores the existing fragment, so adding again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, contentFragment(), FRAGMENT_TAG)
                .commit()
        }
    }

    private fun contentFragment(): Fragment {
        // A missing extra reads as 0, which matches no constant and ends in the throwing else
        // branch.
        val type = intent.getIntExtra(EXTRA_CONTENT, 0)

        return when(type) {
            CONTENT_NEWS -> NewsListFragment.instance(intent.getStringExtra(EXTRA_ARGS))
            CONTENT_HISTORY -> HistoryListFragment()
            CONTENT_EDIT_PROFILE -> throw IllegalStateException("not implemented")
            CONTENT_SETTINGS -> UserSettingsFragment()
            CONTENT_RULEBOOK -> WebViewFragment.createInstance(
                strings.loadString(R.string.url_rulebook),
                strings.loadString(R.string.rulebook)
            )
            CONTENT_ABOUT -> AboutFragment()
            else -> throw IllegalStateException("undefined content")
        }
    }

    fun setTitle(title: String) {
        // The cast picks the CharSequence overload instead of calling this method again.
        this.setTitle(title as CharSequence)
    }

    fun addFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment, FRAGMENT_TAG)
                .addToBackStack(null)
                .commit()
    }

    override fun onBackPressed() {
        supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)?.let {
            when(it) {
                is UserSettingsFragment -> {
                    // When the settings screen says it cannot go back, the press is consumed and
                    // super is never reached.
                    if(!it.canBack()) return
                }
            }

        }

        super.onBackPressed()
    }
}
