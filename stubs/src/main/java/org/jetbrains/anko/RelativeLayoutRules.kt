// Part of the Anko stand-in (see internals/AnkoInternals.kt): RelativeLayout rules.
package org.jetbrains.anko

import android.view.View
import android.widget.RelativeLayout
import android.widget.RelativeLayout.LayoutParams

/**
 * Each function calls addRule on RelativeLayout params, with a sibling's id or, for parent and
 * centering rules, none.
 */
fun LayoutParams.above(id: Int) = addRule(RelativeLayout.ABOVE, id)
fun LayoutParams.below(id: Int) = addRule(RelativeLayout.BELOW, id)
fun LayoutParams.below(view: View) = addRule(RelativeLayout.BELOW, view.id)
fun LayoutParams.leftOf(id: Int) = addRule(RelativeLayout.LEFT_OF, id)
fun LayoutParams.rightOf(id: Int) = addRule(RelativeLayout.RIGHT_OF, id)
fun LayoutParams.startOf(view: View) = addRule(RelativeLayout.START_OF, view.id)
fun LayoutParams.endOf(view: View) = addRule(RelativeLayout.END_OF, view.id)
fun LayoutParams.alignParentBottom() = addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
fun LayoutParams.alignParentEnd() = addRule(RelativeLayout.ALIGN_PARENT_END)
fun LayoutParams.alignParentRight() = addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
fun LayoutParams.alignParentTop() = addRule(RelativeLayout.ALIGN_PARENT_TOP)
fun LayoutParams.centerHorizontally() = addRule(RelativeLayout.CENTER_HORIZONTAL)
fun LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)
