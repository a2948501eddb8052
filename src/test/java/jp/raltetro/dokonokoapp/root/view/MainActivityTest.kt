/*
 * Checks what the main screen does at launch for each value of the agreed-with-terms flag on the
 * shared RaltetroApp.accountRepository. When the terms are agreed, it builds a tab layout and a
 * pager that each hold five entries, and it starts no terms screen. When they are not, the next
 * activity it starts is TermsActivity. Each test sets the flag before setup, which drives the
 * activity through create, start and resume, and tears the activity down at the end.
 */
package jp.raltetro.dokonokoapp.root.view

import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.terms.view.TermsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import jp.raltetro.dokonokoapp.HostRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class MainActivityTest {

    @Test
    fun theLauncherShowsItsFiveTabs() {
        RaltetroApp.accountRepository.isAgreedWithTerms = true
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)!!
        assertEquals(5, tabs.tabCount)
        assertEquals(5, activity.findViewById<ViewPager>(R.id.main_pager)!!.adapter!!.count)
        // With the terms agreed, no terms screen is opened over the main screen.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // takeIf turns any started activity other than TermsActivity into null, so the check
        // passes whether nothing was started or something else was.
        assertNull(started?.component?.className?.takeIf { it == TermsActivity::class.java.name })
        controller.pause().stop().destroy()
    }

    @Test
    fun theTermsOpenOnTheFirstRun() {
        RaltetroApp.accountRepository.isAgreedWithTerms = false
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(TermsActivity::class.java.name, started.component!!.className)
        controller.pause().stop().destroy()
    }
}
