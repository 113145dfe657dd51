/*
 * Packages logout on one captured object as a zero-argument function value.
 */
package com.example.myapplication

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SettingsActivity.logout
internal class LogoutRef(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, SettingsActivity::class.java, "logout", "logout()V", 0
), () -> Any? {
    /**
     * The receiver must be a SettingsActivity, otherwise this cast throws.
     */
    override fun invoke() {
        (receiver as SettingsActivity).logout()
    }
}
