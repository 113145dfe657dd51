/*
 * Binds showPlayerSettings to a stored receiver as a no-argument function, with arity 0 matching
 * that method's empty parameter list.
 */
package com.example.myapplication

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SettingsActivity.showPlayerSettings
internal class ShowPlayerSettingsRef(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, SettingsActivity::class.java, "showPlayerSettings", "showPlayerSettings()V", 0
), () -> Any? {
    /**
     * The receiver cast throws if construction was given anything but a SettingsActivity.
     */
    override fun invoke() {
        (receiver as SettingsActivity).showPlayerSettings()
    }
}
