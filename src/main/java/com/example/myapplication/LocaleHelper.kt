package com.example.myapplication

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Keeps the language the user chose ("" follows the system) and wraps a context in it.
 */
object LocaleHelper {
    private const val PREFS = "app_settings"
    private const val KEY_LANGUAGE = "app_language"

    /** Language codes offered by the language dialogs, with their labels. */
    val LANGUAGES = linkedMapOf("" to "Sistema", "pt" to "Português", "en" to "English")

    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, "") ?: ""

    fun setLanguage(context: Context, language: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply()
    }

    fun applyLocale(context: Context): Context {
        val language = getLanguage(context)
        if (language.isBlank()) return context
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
