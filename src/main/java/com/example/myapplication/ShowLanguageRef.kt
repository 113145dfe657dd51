/*
 * Turns showLanguage on a held receiver into a callable that takes no arguments and returns Any?.
 */
package com.example.myapplication

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SettingsActivity.showLanguage
internal class ShowLanguageRef(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, SettingsActivity::class.java, "showLanguage", "showLanguage()V", 0
), () -> Any? {
    /**
     * Each call re-casts the receiver, so a wrong or null receiver throws only when the function
     * is invoked.
     */
    override fun invoke() {
        (receiver as SettingsActivity).showLanguage()
    }
}
