/*
 * Makes showOtherSettings on the captured receiver callable as a zero-arity function, described by
 * name and descriptor for reflection.
 */
package com.example.myapplication

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SettingsActivity.showOtherSettings
internal class ShowOtherSettingsRef(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, SettingsActivity::class.java, "showOtherSettings", "showOtherSettings()V", 0
), () -> Any? {
    /**
     * The cast assumes the constructor got a SettingsActivity, and anything else throws here.
     */
    override fun invoke() {
        (receiver as SettingsActivity).showOtherSettings()
    }
}
