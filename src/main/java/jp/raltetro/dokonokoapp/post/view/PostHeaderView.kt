/*
 * Lays out children like wrapped text. Each child sits to the right of the previous one until the
 * row's width runs out, and the next child then starts a new row below the first child of the
 * finished row. Every measure pass rewrites these placements as RelativeLayout rules on each
 * child's LayoutParams, using the ids assigned in addView, and then hands measuring to
 * RelativeLayout.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

class PostHeaderView : RelativeLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    // NOTE:: ID 未設定の子に連番を振り、onMeasure の addRule で参照する。
    private var childId = 0

    override fun addView(view: View?) {
        if (view != null && view.id == -1) {
            childId++
            view.id = childId
        }

        super.addView(view)
    }

    override fun addView(view: View?, lp: ViewGroup.LayoutParams) {
        if (view != null && view.id == -1) {
            childId++
            view.id = childId
        }

        super.addView(view, lp)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount > 0) {
            val views = Array(childCount) { getChildAt(it) }
            val maxW = View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
            var currentW = 0
            var rowTopId = views.first().id
            var prevId = -1
            var aboveId = -1

            views.forEach({ view ->
                val lparams = view.layoutParams as LayoutParams
                // A spec of 0 is UNSPECIFIED, so this gives the child's natural width, which is
                // used when the layout width is a negative WRAP/MATCH constant.
                view.measure(0, 0)
                val newW =
                    lparams.leftMargin + (if (lparams.width < 0) view.measuredWidth else lparams.width) + lparams.rightMargin

                // Example: with maxW 300 and children 120, 120 and 100 wide, the first two fit
                // (currentW 240), while the third reaches 340, so it wraps with currentW 100.
                if (newW + currentW <= maxW) {
                    lparams.apply {
                        addRule(RelativeLayout.ALIGN_BASELINE, prevId)
                        addRule(RelativeLayout.RIGHT_OF, prevId)
                        addRule(RelativeLayout.BELOW, aboveId)
                        // Rules persist on the LayoutParams, so 0 clears a parent-left anchor left
                        // over from an earlier pass in which this child wrapped.
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
                    }
                    currentW += newW
                } else {
                    lparams.apply {
                        addRule(RelativeLayout.ALIGN_BASELINE, -1)
                        addRule(RelativeLayout.RIGHT_OF, -1)
                        addRule(RelativeLayout.BELOW, rowTopId)
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1)
                    }
                    // Later children of the new row are placed below the previous row's first
                    // child, the same anchor this wrapping child uses.
                    aboveId = rowTopId
                    currentW = newW
                    rowTopId = view.id
                }
                prevId = view.id
            })
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
