/*
 * Packages showStreamType on one captured receiver as a zero-argument callable with its reflective
 * name and descriptor.
 */
package com.example.myapplication

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SettingsActivity.showStreamType
internal class ShowStreamTypeRef(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, SettingsActivity::class.java, "showStreamType", "showStreamType()V", 0
), () -> Any? {
    /**
     * A null or non-SettingsActivity receiver passes construction but fails this cast.
     */
    override fun invoke() {
        (receiver as SettingsActivity).showStreamType()
    }
}
