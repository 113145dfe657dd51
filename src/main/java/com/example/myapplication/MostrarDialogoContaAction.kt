/*
 * Wraps a call to mostrarDialogoConta on the activity as a no-argument function.
 */
package com.example.myapplication

class MostrarDialogoContaAction(private val activity: EagleTvActivity) : () -> Unit {
    override fun invoke() { activity.mostrarDialogoConta() }
}
