/*
 * Exposes showAccount on a captured receiver as a no-argument function, with its name and JVM
 * descriptor recorded.
 */
package com.example.myapplication

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SettingsActivity.showAccount
internal class ShowAccountRef(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, SettingsActivity::class.java, "showAccount", "showAccount()V", 0
), () -> Any? {
    /**
     * The Unit from showAccount becomes the Any? result, and a receiver that is not a
     * SettingsActivity fails the cast.
     */
    override fun invoke() {
        (receiver as SettingsActivity).showAccount()
    }
}
