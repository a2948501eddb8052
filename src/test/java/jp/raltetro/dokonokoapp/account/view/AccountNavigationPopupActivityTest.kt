package jp.raltetro.dokonokoapp.account.view

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import jp.raltetro.dokonokoapp.HostRunner
import org.robolectric.RuntimeEnvironment

@RunWith(HostRunner::class)
class AccountNavigationPopupActivityTest {
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theEntranceIsBuiltWithItsTexts() {
        val intent = Intent(RuntimeEnvironment.getApplication(), AccountNavigationPopupActivity::class.java)
            .putExtra(AccountNavigationPopupActivity.EXTRA_REASON, "follow a book")
        val activity = Robolectric.buildActivity(AccountNavigationPopupActivity::class.java, intent).setup().get()

        val shown = texts(activity.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Sign up to follow a book", "Signup title", "Signin guide", "Signin title")))
    }
}
