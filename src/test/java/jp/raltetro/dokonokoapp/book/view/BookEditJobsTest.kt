/*
 * Drives the pet book screen and its edit screens under Robolectric against a running backend,
 * then loads the book from the server again to check what was stored. ownBook makes a user and a
 * pet book and opens BookActivity. edit clicks the edit-profile menu item, finds the intent the
 * book screen started and launches BookEditActivity with it. Each child screen's result is handed
 * back by hand with receiveResult, using the same intent the parent started. Checks run against
 * the server's copy, not against the screens.
 */
package jp.raltetro.dokonokoapp.book.view

import android.app.Application
import android.widget.TextView
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.NumberPicker
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.PetState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Editing one's own pet book from its menu, and switching it to a memorial book and back. */
@RunWith(HostRunner::class)
class BookEditJobsTest : BackendTest() {
    /**
     * Registers a user first so the book is created under the current user, which is why the
     * owner's menu items used below exist on the screen.
     */
    private fun ownBook(): Pair<Book, Activity> {
        newUser("hanako")
        val book = ok<Book> { s, f -> ServerBook().createBook("Pochi", BookType.PET, 1, null, byteArrayOf(1), onSuccess = s, onFailure = f) }
        return book to bookScreen(book)
    }

    /**
     * Waits until the book's name is shown, so later menu clicks reach a screen whose book has
     * loaded.
     */
    private fun bookScreen(book: Book): Activity = launch(BookActivity::class.java, Intent(RaltetroApp.context, BookActivity::class.java)
        .putExtra(BookActivity.EXTRA_BOOK_ID, book.id).putExtra(BookActivity.EXTRA_BOOK_TYPE, BookType.PET)).also { screen ->
        assertTrue(waitUntil { shows(screen, "Pochi") })
    }

    /**
     * Returns the request intent as well as the screen, because the caller needs that exact intent
     * to route the edit screen's result back with receiveResult.
     */
    private fun edit(screen: Activity): Pair<Activity, Intent> {
        shadowOf(screen).clickMenuItem(R.id.book_action_edit_profile)
        val request = requested(screen) { it.component?.className == BookEditActivity::class.java.name }
        return launch(BookEditActivity::class.java, request.intent) to request.intent
    }

    /**
     * A fresh server read that does not depend on what any screen holds.
     */
    private fun loaded(book: Book) = ok<Book> { s, f -> ServerBook().loadBook(book.id, BookType.PET, s, f) }

    @Test
    fun theOwnerEditsNameKindAndWeightThroughThePickers() {
        val (book, screen) = ownBook()
        val (edit, request) = edit(screen)
        // the picture picker opens once the user grants storage access
        touch(views(edit.window.decorView).filterIsInstance<TextView>().last { it.text.toString() == edit.getString(R.string.edit) })
        // Takes the permission request the edit screen just made, grants those permissions to the
        // app, then reports the answer with an all-zero array; zero is
        // PackageManager.PERMISSION_GRANTED, so every permission reads as granted.
        val asked = shadowOf(edit).lastRequestedPermission
        shadowOf(RaltetroApp.context as Application).grantPermissions(*asked.requestedPermissions)
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        // Only checks that a pick intent was started; nothing is sent back for it, so the test
        // goes on with the text fields.
        requested(edit) { it.action == Intent.ACTION_PICK }
        cell(edit, R.string.book_edit_name).text = "Pochi Jr"
        touch(cell(edit, R.string.book_edit_kind))
        // The kind cell opens a dialog, and tapping the cat label in it sets the kind, which the
        // server later returns as "cat".
        tap(ShadowDialog.getLatestDialog().window!!.decorView, edit.getString(R.string.pet_kind_cat))
        touch(cell(edit, R.string.book_edit_weight))
        val weight = ShadowDialog.getLatestDialog() as AlertDialog
        // zip pairs the first two pickers with 5 and 2 and leaves any further picker untouched.
        // The cell then starts with "5.2" and the stored weight is 5200.0, a thousand times the
        // shown number.
        views(weight.window!!.decorView).filterIsInstance<NumberPicker>().zip(listOf(5, 2)).forEach { (picker, value) -> picker.value = value }
        weight.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the dialog's click and dismissal run on the main looper before the cell is read.
        settle()
        assertTrue(cell(edit, R.string.book_edit_weight).text.startsWith("5.2"))

        shadowOf(edit).clickMenuItem(R.id.done)
        assertTrue(waitUntil { edit.isFinishing })
        // The success toast comes only after the edit screen's result code and data reach the book
        // screen, so this step must come before the toast check.
        shadowOf(screen).receiveResult(request, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals(screen.getString(R.string.success_edit_petbook), ShadowToast.getTextOfLatestToast())
        val edited = loaded(book)
        assertEquals("Pochi Jr", edited.name)
        assertEquals("cat", edited.classification?.kind)
        // The weight is a double, so it is compared within 0.1.
        assertEquals(5200.0, edited.weight!!, 0.1)
    }

    @Test
    fun theMemorialButtonAsksForAWordSwitchesTheBookAndItsMenuRevertsIt() {
        val (book, screen) = ownBook()
        val (edit, _) = edit(screen)
        // The memorial button on the edit screen starts MemorialBookSwitchActivity through an
        // intent, which the test picks out and launches itself.
        tap(edit, edit.getString(R.string.book_edit_memorial_book))
        val request = requested(edit) { it.component?.className == MemorialBookSwitchActivity::class.java.name }
        val switch = launch(MemorialBookSwitchActivity::class.java, request.intent)
        tap(switch, switch.getString(R.string.memorial_book_switch))
        // Switching with an empty word is refused with a toast and the screen stays open.
        assertEquals(switch.getString(R.string.error_memorial_no_input), ShadowToast.getTextOfLatestToast())
        type(switch, "thank you")
        tap(switch, switch.getString(R.string.memorial_book_switch))
        assertTrue(waitUntil { switch.isFinishing })
        // The switch is stored on the server before the result returns: the book is DEAD and keeps
        // the word as its memorial comment.
        assertEquals(PetState.DEAD, loaded(book).petState)
        assertEquals("thank you", loaded(book).memorialComment)
        // Handing the switch screen's result to the edit screen makes it show the new comment
        // without reloading.
        shadowOf(edit).receiveResult(request.intent, shadowOf(switch).resultCode, shadowOf(switch).resultIntent)
        assertEquals("thank you", cell(edit, R.string.book_edit_memorial_comment).text.toString())

        // A new book screen opened for the book now offers the revert menu item.
        val memorial = bookScreen(book)
        shadowOf(memorial).clickMenuItem(R.id.book_action_revert_memorial_book)
        // Waits for the success toast, then checks that the server has the book ALIVE again.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == memorial.getString(R.string.success_revert_memorial) })
        assertEquals(PetState.ALIVE, loaded(book).petState)
    }
}
