/*
 * Wraps a call to mostrarDialogoIdioma on the activity as a no-argument function.
 */
package com.example.myapplication

class MostrarDialogoIdiomaAction(private val activity: EagleTvActivity) : () -> Unit {
    override fun invoke() { activity.mostrarDialogoIdioma() }
}
