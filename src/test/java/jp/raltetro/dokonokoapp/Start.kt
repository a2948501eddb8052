/*
 * Runs the app on Robolectric to show its first screen. It starts the backend on port 18765 and
 * the outside hosts, marks the terms as agreed, sets up MainActivity and pumps the main looper for
 * a while. It then prints every visible, non-blank text under the decor view and draws that view
 * into a PNG. The finally block stops both servers even when setup or drawing throws.
 */
package jp.raltetro.dokonokoapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import jp.raltetro.dokonokoapp.root.view.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.backend.Backend
import stubs.backend.OutsideHosts

/**
 * The README's start command, not a test (the test run leaves it out): with the backend and outside hosts'
 * stand-ins up, Robolectric creates RaltetroApp and starts the launcher, prints the texts the screen shows
 * and saves a picture of it as target/main-screen.png.
 */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE cuts off its whole
     * subtree, and a TextView with null or blank text adds nothing. TextView is checked before
     * ViewGroup, so a Button, which is a TextView, is counted as text.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val backend = Backend(System.getProperty("raltetro.const.0")).start(18765)
        val hosts = OutsideHosts(File(System.getProperty("raltetro.outside.keys")), "changeit", File(System.getProperty("raltetro.outside.font"))).start()
        try {
            RaltetroApp.accountRepository.isAgreedWithTerms = true
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // 100 rounds of idling with a 20 ms sleep come to about two seconds. This lets work on
            // other threads post to the main looper and then be run there.
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            val root = activity.window.decorView
            println("Screen texts: " + texts(root))
            // createBitmap throws on a zero width or height, so coerceAtLeast(1) keeps an
            // unlaid-out 0 by 0 root from failing the run.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/main-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen picture: ${file.absolutePath}")
        } finally {
            backend.stop()
            hosts.stop()
        }
    }
}
