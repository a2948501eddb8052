// Part of the Anko stand-in (see internals/AnkoInternals.kt): the same margin on all four sides.
package org.jetbrains.anko

import android.view.ViewGroup

fun ViewGroup.MarginLayoutParams.setMargin(value: Int) {
    setMargins(value, value, value, value)
}
