// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: it takes the kits it is
// started with.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit<T>

class Fabric private constructor(kits: List<Kit<*>>) {
    companion object {
        @JvmStatic
        fun with(context: Context, vararg kits: Kit<*>): Fabric = Fabric(kits.toList())
    }
}
