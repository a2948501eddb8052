/*
 * Drives the main screen's Area tab against the BackendTest backend. The first test seeds data
 * near one point and grants fine location. It then swaps the Area presenter's location provider
 * for one fixed close by before selecting the tab, so the lists load around a known position, and
 * it follows the nearby books and nearby posts lists. The second test leaves the permission
 * ungranted, answers the tab's request with a denial and looks for the refusal message.
 */
package jp.raltetro.dokonokoapp.usecase.area.view

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.support.v4.view.ViewPager
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.root.model.TabId
import jp.raltetro.dokonokoapp.root.view.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Area tab's jobs, with the device's position given to the run. */
@RunWith(HostRunner::class)
class AreaJobsTest : BackendTest() {
    @Test
    fun theAreaShowsWhatIsNearTheDeviceAndOpensItsLists() {
        missingPetOfTaroAt(35.686, 139.764)
        newUser("hanako")
        bookAndPost("first walk", "Momo")
        shadowOf(RaltetroApp.context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        val main = launch(MainActivity::class.java)
        val area = main.supportFragmentManager.fragments.first { it is AreaFragment } as AreaFragment
        // The fragment exists once the activity is launched, and the provider is swapped before
        // the tab is selected, so the fixed position is in place by the time the tab is shown.
        plant(area.presenter, "locationProvider", deviceAt(35.684, 139.762))
        main.findViewById<ViewPager>(R.id.main_pager)!!.setCurrentItem(TabId.AREA.ordinal, false)
        assertTrue(waitUntil { texts(main).count { it == "Pochi" } == 2 })

        tap(main, "Area nearby books")
        val books = follow(main)
        assertTrue(waitUntil { shows(books, "Pochi") })
        tap(main, "Area nearby posts")
        val posts = follow(main)
        assertTrue(waitUntil { shows(posts, "hanako first walk") })
    }

    @Test
    fun withoutTheLocationPermissionTheAreaAsksAndExplainsARefusal() {
        val main = start(MainActivity::class.java)
        main.get().findViewById<ViewPager>(R.id.main_pager)!!.setCurrentItem(TabId.AREA.ordinal, false)
        settle()
        val asked = shadowOf(main.get()).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        // Every requested permission is answered PERMISSION_DENIED, one result for each requested
        // name.
        main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // A pause and resume after the answer lets the screen react on its resume path before the
        // message is checked.
        main.pause().resume()
        settle()
        assertTrue(shows(main.get(), "Permission request: Permission target location"))
    }
}
