/*
 * Wraps a call to mostrarDialogoLogout on the activity as a no-argument function.
 */
package com.example.myapplication

class MostrarDialogoLogoutAction(private val activity: EagleTvActivity) : () -> Unit {
    override fun invoke() { activity.mostrarDialogoLogout() }
}
