/*
 * Edits hanako's profile from Home with native graphics, so the avatar picture is really decoded
 * and cropped. OutsideHosts is built from a key file, a password and a font file; it runs for the
 * whole test and is stopped in finally even when an assertion fails. The place comes from a picker
 * result carrying a shelter that ShelterPoiInteractor returns. The avatar is picked and cropped
 * after storage permissions are granted, and Done saves, after which the user loaded back from the
 * server must carry each value. A second edit clears the introduction, which the server then holds
 * as null.
 */
package jp.raltetro.dokonokoapp.user.view

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.TextView
import java.io.File
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.map.Domain.ShelterPoiInteractor
import jp.raltetro.dokonokoapp.map.model.Poi
import jp.raltetro.dokonokoapp.map.view.LocationPickerActivity
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.user.model.ServerUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.backend.OutsideHosts

/** Editing one's own profile from Home; pictures are decoded and cropped for real. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileJobsTest : BackendTest() {
    /**
     * Finds the first TextView in the tree under view that matches; first throws
     * NoSuchElementException when none does.
     */
    private fun text(view: View, match: (TextView) -> Boolean) = views(view).filterIsInstance<TextView>().first(match)

    @Test
    fun theProfileTakesANameAnIntroductionAShelterAndACroppedAvatar() {
        val userId = newUser("hanako")
        val hosts = OutsideHosts(File(System.getProperty("raltetro.outside.keys")), "changeit", File(System.getProperty("raltetro.outside.font"))).start()
        try {
            val (main, home) = home()
            tap(home, "Edit profile")
            val edit = follow(main) as FragmentActivity
            type(edit, "hana", "likes long walks")

            // The picker's map needs Play services, which this machine lacks: its answer is a shelter the shelter service gives.
            touch(text(edit.window.decorView) { it.hint?.toString() == edit.getString(R.string.user_edit_place_placeholder) })
            // The picker is not run; the intent it was started with is taken so that a result can
            // be handed back for it.
            val picker = requested(edit) { it.component?.className == LocationPickerActivity::class.java.name }
            // await takes whichever callback answers; a failure value fails the cast to List, and
            // an empty list fails first().
            val shelter = await<Any> { done -> ShelterPoiInteractor().searchPoi(35.68, 139.76, { done(it) }, { done(it) }) }.let { (it as List<*>).first() as Poi }
            shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(LocationPickerActivity.RESULT_EXTRA_POI, Parcels.wrap(shelter)))

            // Storage permissions are granted before the picture edit is tapped and pickAndCrop
            // runs.
            shadowOf(RaltetroApp.context as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            touch(text(edit.window.decorView) { it.text.toString() == edit.getString(R.string.edit) })
            pickAndCrop(edit)

            shadowOf(edit).clickMenuItem(R.id.done)
            // The edit screen finishing is the sign that the save went through.
            assertTrue(waitUntil { edit.isFinishing })
            val user = ok<User> { s, f -> ServerUser().loadUser(userId, s, f) }
            assertEquals("hana", user.name)
            assertEquals("likes long walks", user.introduction)
            // The place is stored as the picked shelter's name.
            assertEquals(shelter.name, user.place)
            assertNotNull(user.avatarUrl)

            // a cleared introduction is cleared on the server too
            val (main2, home2) = home()
            tap(home2, "Edit profile")
            val again = follow(main2)
            assertTrue(waitUntil { shows(again, "likes long walks") })
            type(again, "hana", "")
            shadowOf(again).clickMenuItem(R.id.done)
            assertTrue(waitUntil { again.isFinishing })
            // An introduction typed as empty is stored as null on the server, not as an empty
            // string.
            assertEquals(null, ok<User> { s, f -> ServerUser().loadUser(userId, s, f) }.introduction)
        } finally {
            hosts.stop()
        }
    }
}
