/*
 * Shows a bottom-sheet dialog that lists the labelled actions an Adapter supplies, plus a cancel
 * button. setupDialog builds one row per item. Tapping a row passes that item's id to the adapter
 * and closes the sheet, while cancel only closes it. onCreateDialog makes the sheet open fully
 * expanded once it is shown.
 */
package jp.raltetro.dokonokoapp.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.support.v4.UI

class BottomSheet(): BottomSheetDialogFragment() {

    // The adapter can't be saved, so a sheet that the system rebuilds after a rotation or a
    // restore has none and closes itself.
    private var adapter: Adapter? = null

    /**
     * Only this constructor supplies an adapter. The framework recreates fragments through the
     * empty one.
     */
    constructor(adapter: Adapter) : this() {
        this.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (adapter == null) dismiss()
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val fontSize = 18f
        val paddingVal = (activity as Context).dip(16)
        val contentView = UI {

            verticalLayout {

                // With no adapter, no rows are built and only the cancel button appears.
                this@BottomSheet.adapter?.items()?.forEach {

                    // ActionFrameLayout intercepts touches, so taps land on this row rather than
                    // on its inner text view.
                    ankoView({ ActionFrameLayout(it) }) {

                        // The item's Int becomes the row's view id. Inside the click listener, it
                        // is the clicked view, so it.id reads that number back.
                        id = it.first

                        setOnClickListener {
                            this@BottomSheet.adapter?.onSelectItem(it.id)
                            this@BottomSheet.dismiss()
                        }

                        this.addRipple()

                        textView {
                            padding = paddingVal
                            setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
                            text = it.second
                        }

                    }.lparams(matchParent, wrapContent)

                }

                // Cancel closes the sheet without calling onSelectItem.
                button {
                    textColor = ContextCompat.getColor(context, R.color.colorPrimaryDark)
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                    backgroundColor = Color.TRANSPARENT
                    setOnClickListener {
                        this@BottomSheet.dismiss()
                    }
                    setText(R.string.cancel)
                }.lparams(wrapContent, wrapContent) {
                    gravity = Gravity.RIGHT
                    setMargins(0, 0, context.dip(16), 0)
                }

            }

        }.view
        dialog.setContentView(contentView)

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // The sheet is expanded on show, so the whole list is visible at once instead of the
        // default collapsed height.
        dialog.setOnShowListener {
            val bottomSheet = (it as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
        }

        return dialog
    }

    /**
     * items gives each row's id and label, and onSelectItem later receives the id of the tapped
     * row.
     */
    interface Adapter {

        fun items(): List<Pair<Int, String>>

        fun onSelectItem(id: Int)

    }

}
