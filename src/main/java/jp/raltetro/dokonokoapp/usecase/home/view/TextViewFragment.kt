/*
 * A fragment that shows fixed text in a monospace font inside a scroll view, and sets the host
 * activity's title. createInstance puts the text and title into the fragment's arguments bundle.
 * onCreateView reads the text from that bundle, and onViewCreated reads the title from it.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.support.v4.UI

class TextViewFragment : Fragment() {

    private lateinit var textView: TextView

    companion object {
        private val ARG_TEXT = "text"
        private val ARG_TITLE = "title"
        /**
         * Use this instead of the constructor, because both views read the arguments bundle and
         * expect it to be set; arguments also survive when the system recreates the fragment.
         */
        fun createInstance(text: String, title: String): TextViewFragment {
            return TextViewFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TEXT, text)
                    putString(ARG_TITLE, title)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return UI {
            scrollView {
                backgroundColor = Color.WHITE
                verticalLayout {
                    textView = textView {
                        // With a monospace font, column layouts in the text line up.
                        typeface = Typeface.MONOSPACE
                        text = arguments.getString(ARG_TEXT)
                    }.lparams(matchParent, wrapContent)
                }.lparams(matchParent, wrapContent)
            }
        }.view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host must be a HomeDetailActivity; any other host makes this cast throw.
        val activity = activity as HomeDetailActivity
        val title: String = arguments.getString(ARG_TITLE)
        activity.setTitle(title)
    }
}
