/*
 * Creates books through BookComposePopupActivity, opened from Home, then reads them back with
 * ServerBook.loadUserBooks. Activities one screen asks for are picked out with requested and
 * launched by hand. Results are passed back with receiveResult, so every hand-off between screens
 * is done explicitly. One test makes a pet book for a user with no place, which goes through
 * shelter registration and the location picker; the other gives the user a place first and makes a
 * memorial book and a notebook.
 */
package jp.raltetro.dokonokoapp.book.view

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.widget.EditText
import android.widget.ImageButton
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.map.Domain.ShelterPoiInteractor
import jp.raltetro.dokonokoapp.map.model.Poi
import jp.raltetro.dokonokoapp.map.view.LocationPickerActivity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.PetState
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.user.domain.UserEditInteractor
import jp.raltetro.dokonokoapp.user.model.EditingUser
import jp.raltetro.dokonokoapp.user.model.ServerUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.backend.OutsideHosts
import java.io.File

/** Creating books from Home's "new book"; the icon is decoded and cropped for real. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookComposeJobsTest : BackendTest() {
    /**
     * Taps the create label on Home and picks out the start request whose target class is the
     * compose popup. It returns the launched popup together with that request's intent.
     */
    private fun compose(): Pair<Activity, Intent> {
        val (main, home) = home()
        tap(home, main.getString(R.string.mybook_create))
        val request = requested(main) { it.component?.className == BookComposePopupActivity::class.java.name }
        return launch(BookComposePopupActivity::class.java, request.intent) to request.intent
    }

    /**
     * last picks the final matching EditText in tree order and throws NoSuchElementException when
     * no field shows that hint, which fails the test.
     */
    private fun field(popup: Activity, hint: Int) = views(popup.window.decorView).filterIsInstance<EditText>().last { it.hint == popup.getString(hint) }

    /**
     * Touching the kind field opens a dialog; settle lets it show before Dog is tapped in it. The
     * book is later expected to carry the kind dog.
     */
    private fun kindDog(popup: Activity) {
        touch(field(popup, R.string.book_compose_kind_hint))
        settle()
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Dog")
    }

    /**
     * Both storage permissions are granted before the last ImageButton in the tree is touched,
     * then pickAndCrop supplies and crops the image.
     */
    private fun icon(popup: Activity) {
        shadowOf(RaltetroApp.context as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        touch(views(popup.window.decorView).filterIsInstance<ImageButton>().last())
        pickAndCrop(popup)
    }

    private fun books(userId: Long) = ok<List<Book>> { s, f -> ServerBook().loadUserBooks(userId, s, f) }

    @Test
    fun aPetBookOfAUserWithNoPlaceAsksForTheShelterFirst() {
        val userId = newUser("hanako")
        val (popup, _) = compose()
        tap(popup, popup.getString(R.string.book_compose_petbook_button))
        field(popup, R.string.book_compose_name_hint).setText("Pochi")
        kindDog(popup)
        icon(popup)
        tap(popup, popup.getString(R.string.book_compose_next_button))

        val next = requested(popup) { it.component?.className == BookShelterRegistrationActivity::class.java.name }
        val registration = launch(BookShelterRegistrationActivity::class.java, next.intent)
        tap(registration, registration.getString(R.string.next))
        // The picker's map needs Play services, which this machine lacks: its answer is a shelter the shelter service gives.
        val picker = requested(registration) { it.component?.className == LocationPickerActivity::class.java.name }
        // The outside hosts run only for this one shelter search and are stopped in finally.
        // await<Any> takes either callback, and the cast to a list of Poi fails the test if an
        // error comes back.
        val hosts = OutsideHosts(File(System.getProperty("raltetro.outside.keys")), "changeit", File(System.getProperty("raltetro.outside.font"))).start()
        val shelter = try {
            await<Any> { done -> ShelterPoiInteractor().searchPoi(35.68, 139.76, { done(it) }, { done(it) }) }.let { (it as List<*>).first() as Poi }
        } finally {
            hosts.stop()
        }
        // The picked shelter goes in under RESULT_EXTRA_POI, wrapped with Parcels. Receiving it
        // must finish the registration screen.
        shadowOf(registration).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(LocationPickerActivity.RESULT_EXTRA_POI, Parcels.wrap(shelter)))
        assertTrue(registration.isFinishing)
        // The registration's own result code and intent are forwarded to the popup by hand, as the
        // system would do on a device.
        shadowOf(popup).receiveResult(next.intent, shadowOf(registration).resultCode, shadowOf(registration).resultIntent)

        assertTrue(waitUntil { popup.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(popup).resultCode)
        // The shelter's name must end up as the user's place, and single() requires exactly one
        // book.
        assertEquals(shelter.name, ok<User> { s, f -> ServerUser().loadUser(userId, s, f) }.place)
        val book = books(userId).single()
        assertEquals("Pochi", book.name)
        assertEquals("dog", book.classification?.kind)
    }

    @Test
    fun aUserWithAPlaceCreatesAMemorialBookAndANotebookAtOnce() {
        val userId = newUser("hanako")
        // The user is loaded, given a place and coordinates, and saved through editUser before
        // composing. The test then expects done to finish each popup directly.
        val user = EditingUser.instance(ok<User> { s, f -> ServerUser().loadUser(userId, s, f) }).apply { place = "Ueno"; latitude = 35.71; longitude = 139.77 }
        ok<Unit> { s, f -> UserEditInteractor().editUser(user, { s(Unit) }, f) }

        val (memorial, _) = compose()
        tap(memorial, memorial.getString(R.string.book_compose_memorial_book_button))
        field(memorial, R.string.book_compose_name_hint).setText("Tama")
        kindDog(memorial)
        field(memorial, R.string.memorial_edit_placeholder).setText("thank you")
        icon(memorial)
        tap(memorial, memorial.getString(R.string.book_compose_done_button))
        assertTrue(waitUntil { memorial.isFinishing })

        val (notebook, _) = compose()
        tap(notebook, notebook.getString(R.string.book_compose_book_button))
        field(notebook, R.string.book_compose_book_name_hint).setText("Walks")
        field(notebook, R.string.book_compose_book_introduction_hint).setText("our walks")
        icon(notebook)
        tap(notebook, notebook.getString(R.string.book_compose_done_button))
        assertTrue(waitUntil { notebook.isFinishing })

        // The books are split by name; single() on each side requires exactly one memorial book
        // and one other book.
        val (tama, walks) = books(userId).partition { it.name == "Tama" }
        assertEquals("thank you", tama.single().memorialComment)
        assertEquals(PetState.DEAD, tama.single().petState)
        assertEquals(BookType.NOTEBOOK, walks.single().type)
        assertEquals("our walks", walks.single().description)
    }
}
