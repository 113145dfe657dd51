/*
 * Wraps one receiver so that invoking the result runs showPlayer on it without arguments.
 */
package com.example.myapplication

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SettingsActivity.showPlayer
internal class ShowPlayerRef(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, SettingsActivity::class.java, "showPlayer", "showPlayer()V", 0
), () -> Any? {
    /**
     * Returns Unit as Any?, and the receiver is cast on every call rather than at construction.
     */
    override fun invoke() {
        (receiver as SettingsActivity).showPlayer()
    }
}
