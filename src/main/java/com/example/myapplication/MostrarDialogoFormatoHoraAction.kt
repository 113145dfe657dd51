/*
 * Wraps a call to mostrarDialogoFormatoHora on the activity as a no-argument function.
 */
package com.example.myapplication

class MostrarDialogoFormatoHoraAction(private val activity: EagleTvActivity) : () -> Unit {
    override fun invoke() { activity.mostrarDialogoFormatoHora() }
}
