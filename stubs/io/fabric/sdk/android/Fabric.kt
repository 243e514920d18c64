// Stand-in for Fabric's SDK, which no registry here serves: it takes the kits to start and,
// as no crash-reporting service stands behind it, starts nothing.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    /**
     * Starts no kits, unlike Fabric's real initializer.
     */
    @Suppress("UNUSED_PARAMETER")
    fun with(context: Context, vararg kits: Any) {}
}
