/*
 * Runs the missing-pet board tasks end to end against a running backend: the owner creating a
 * board from the book screen, another user reading and answering it, and the owner editing and
 * closing it. Screens are started through controllers so a test can take them through pause, stop,
 * restart and resume, which makes a screen load its data again after a child screen is done. The
 * place picker is never shown; pickUeno answers its request with a fixed place. Results are
 * checked with server reads, boardNear and the board's messages, as well as on screen.
 */
package jp.raltetro.dokonokoapp.missing.view

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.design.widget.FloatingActionButton
import android.view.View
import com.google.android.gms.maps.model.LatLng
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.map.view.LocationPickerActivity
import jp.raltetro.dokonokoapp.missing.model.ServerMissing
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.Missing
import jp.raltetro.dokonokoapp.model.MissingMessage
import jp.raltetro.dokonokoapp.view.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Missing-pet boards: made from the pet's book, read and answered by others, edited and closed by the owner. */
@RunWith(HostRunner::class)
class MissingBoardJobsTest : BackendTest() {
    /**
     * Returns the controller, not only the activity, so the caller can drive the screen's
     * lifecycle later.
     */
    private fun bookScreen(book: Book) = start(BookActivity::class.java, Intent(RaltetroApp.context, BookActivity::class.java)
        .putExtra(BookActivity.EXTRA_BOOK_ID, book.id).putExtra(BookActivity.EXTRA_BOOK_TYPE, BookType.PET)).also { screen ->
        assertTrue(waitUntil { shows(screen.get(), "Pochi") })
    }

    /**
     * Asks the server for boards around a point near Ueno, so a board placed by pickUeno or
     * missingPetOfTaroAt is found.
     */
    private fun boardNear(): List<Missing> = ok { s, f -> ServerMissing().getMissings(35.71, 139.77, 5, s, f) }

    /** Answers the place picker, whose map needs Play services, with a place in Ueno. */
    private fun pickUeno(activity: Activity) {
        val picker = requested(activity) { it.component?.className == LocationPickerActivity::class.java.name }
        // The result carries the coordinates and the locality name under the picker's result keys,
        // which the waiting screen reads.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent()
            .putExtra(LocationPickerActivity.RESULT_EXTRA_LAT_LNG, LatLng(35.715, 139.774)).putExtra(LocationPickerActivity.RESULT_EXTRA_LOCALITY, "Ueno"))
        // Lets the screen handle the result on the main looper before the next step.
        settle()
    }

    @Test
    fun theOwnerFillsTheThreePagesAndTheBookShowsItsBoard() {
        newUser("hanako")
        val book = ok<Book> { s, f -> ServerBook().createBook("Pochi", BookType.PET, 1, null, byteArrayOf(1), onSuccess = s, onFailure = f) }
        val controller = bookScreen(book)
        val screen = controller.get()
        shadowOf(screen).clickMenuItem(R.id.book_action_missing_guide)
        // The guide item opens WebViewActivity with the guide URL from resources.
        assertEquals(screen.getString(R.string.url_missing_guide), shadowOf(screen).nextStartedActivity.getStringExtra(WebViewActivity.EXTRA_URL))
        shadowOf(screen).clickMenuItem(R.id.book_action_create_missing_board)
        val compose = follow(screen)

        // The date cell opens a date dialog; confirming it opens a time dialog, and both are
        // confirmed with their preset values.
        touch(cell(compose, R.string.missing_board_edit_date))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        touch(cell(compose, R.string.missing_board_edit_place))
        pickUeno(compose)
        cell(compose, R.string.missing_board_edit_situation).text = "ran off"
        cell(compose, R.string.missing_board_edit_correspondence).text = "call me"
        val next = find(compose.window.decorView, compose.getString(R.string.missing_board_edit_next))!!
        // Date, place, situation and correspondence are filled, yet next stays disabled until the
        // contact is entered.
        assertFalse(next.isEnabled)
        cell(compose, R.string.missing_board_edit_contact).text = "090"
        assertTrue(next.isEnabled)
        touch(next)
        // Goes from the second page to the preview, which must show the situation typed on the
        // first.
        tap(compose, compose.getString(R.string.missing_board_edit_preview))
        assertTrue(shows(compose, "ran off"))
        tap(compose, compose.getString(R.string.missing_board_edit_done))
        assertTrue(waitUntil { compose.isFinishing })

        // Exactly one board exists near Ueno, and it belongs to this book.
        assertEquals(book.id, boardNear().single().book.id)
        // Taking the book screen through the lifecycle makes it load the book again, after which
        // the header's missing button is visible.
        controller.pause().stop().restart().start().resume()
        assertTrue(waitUntil { screen.findViewById<View>(R.id.book_header_missing_button)!!.visibility == View.VISIBLE })
    }

    @Test
    fun anotherUserReadsTheBoardAndPostsACommentAndAPlace() {
        // The board's owner, taro, is the last user made before hanako below.
        missingPetOfTaroAt(35.715, 139.774)
        val missing = boardNear().single()
        fun messages() = ok<List<MissingMessage>> { s, f -> ServerMissing().getMissingMessages(missing.missingId, s, f) }
        newUser("hanako")
        val screen = bookScreen(missing.book).get()
        touch(screen.findViewById(R.id.book_header_missing_button)!!)
        // The header button starts the board screen; the test starts that intent itself to get a
        // controller.
        val controller = start(MissingBoardActivity::class.java, shadowOf(screen).nextStartedActivity)
        val board = controller.get()
        assertTrue(waitUntil { shows(board, "ran off") })
        // A user who is not the owner gets no delete item on the board.
        assertNull(shadowOf(board).optionsMenu.findItem(R.id.delete_missing_board))

        // The floating button opens a dialog of actions, and tapping an action's label picks it.
        fun send(action: Int) {
            touch(views(board.window.decorView).filterIsInstance<FloatingActionButton>().single())
            tap(ShadowDialog.getLatestDialog().window!!.decorView, board.getString(action))
        }
        send(R.string.missing_message_action_comment)
        val comment = requested(board) { it.component?.className == MissingCommentComposeActivity::class.java.name }
        val compose = launch(MissingCommentComposeActivity::class.java, comment.intent)
        type(compose, "seen at the station")
        shadowOf(compose).clickMenuItem(R.id.missing_comment_send)
        // The send item finishes the compose screen at once, so no wait is needed before passing
        // its result on.
        assertTrue(compose.isFinishing)
        shadowOf(board).receiveResult(comment.intent, shadowOf(compose).resultCode, shadowOf(compose).resultIntent)
        // the board had no messages: the first one shows at once
        assertTrue(waitUntil { shows(board, "seen at the station") })
        // The location action opens the place picker, answered with Ueno, which posts a second
        // message.
        send(R.string.missing_message_action_location)
        pickUeno(board)
        assertTrue(waitUntil { messages().size == 2 })

        // back from the other screens, the board loads again with its messages
        controller.pause().stop().restart().start().resume()
        assertTrue(waitUntil { shows(board, "seen at the station") })
    }

    @Test
    fun theOwnerEditsTheMissingInfoAndClosesTheBoard() {
        // taro is still the current user, so the board opens as its owner's and has the owner's
        // menu items.
        missingPetOfTaroAt(35.715, 139.774)
        val book = boardNear().single().book
        // Opened directly by the book's id rather than from the book screen.
        val controller = start(MissingBoardActivity::class.java, Intent(RaltetroApp.context, MissingBoardActivity::class.java).putExtra(MissingBoardActivity.EXTRA_BOOK_ID, book.id))
        val board = controller.get()
        assertTrue(waitUntil { shows(board, "ran off") })

        // the board's menu edits the missing info, and the pet's edit adds a collar the board that stayed open then shows
        fun editFromBoard(item: Int, title: Int, value: String) {
            shadowOf(board).clickMenuItem(item)
            val edit = follow(board)
            cell(edit, title).text = value
            shadowOf(edit).clickMenuItem(R.id.done)
            assertTrue(waitUntil { edit.isFinishing })
            // Cycling the board's lifecycle makes it load again, so the edited value appears.
            controller.pause().stop().restart().start().resume()
            assertTrue(waitUntil { shows(board, value) })
        }
        editFromBoard(R.id.edit_missing_info, R.string.missing_board_edit_situation, "ran off after a cat")
        // The edit-pet item opens the pet's edit screen, and the collar set there shows on the
        // board.
        editFromBoard(R.id.edit_pet_info, R.string.book_edit_collar_feature, "red collar")

        shadowOf(board).clickMenuItem(R.id.delete_missing_board)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(waitUntil { boardNear().isEmpty() })
    }
}
