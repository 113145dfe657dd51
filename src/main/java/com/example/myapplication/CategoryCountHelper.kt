/*
 * Keeps per-category item counts for live, VOD and series content in three separate
 * SharedPreferences files, keyed by category id, with 0 returned for unknown ids. Each save method
 * writes a whole map in one editor batch and does nothing for an empty map. Only the VOD path
 * normalizes ids such as "12.0" to "12" and refuses an ALL_MOVIES total above 6000, both when
 * saving and when reading.
 */
package com.example.myapplication

import android.content.Context
import android.content.SharedPreferences

object CategoryCountHelper {

    private const val PREFS_LIVE = "cat_counts_live"
    private const val PREFS_VOD = "cat_counts_vod"
    private const val PREFS_SERIES = "cat_counts_series"

    /**
     * Returns 0 for an id that was never saved.
     */
    fun getLiveCount(context: Context, categoryId: String): Int {
        return context.getSharedPreferences(PREFS_LIVE, Context.MODE_PRIVATE).getInt(categoryId, 0)
    }

    fun saveLiveCounts(context: Context, counts: Map<String, Int>) {
        // An empty map returns before the file is opened, so counts already stored stay as they
        // are.
        if (counts.isEmpty()) return
        val editor = context.getSharedPreferences(PREFS_LIVE, Context.MODE_PRIVATE).edit()
        for ((id, count) in counts) {
            editor.putInt(id, count)
        }
        editor.apply()
    }

    fun getVodCount(context: Context, categoryId: String): Int {
        val prefs = context.getSharedPreferences(PREFS_VOD, Context.MODE_PRIVATE)
        // Normalizar ID de categoria (tirar .0 se vier do servidor como double)
        val cleanId = categoryId.trim().let { if (it.endsWith(".0") && it.toDoubleOrNull() != null) it.substringBefore(".0") else it }
        
        // For example, "12.0" becomes "12" and is read first; a stored 0 or a missing key then
        // falls back to the "12.0" key.
        var count = prefs.getInt(cleanId, 0)
        if (count <= 0) {
            // Tentar pelo ID com .0 caso tenha sido guardado assim
            count = prefs.getInt("$cleanId.0", 0)
        }
        
        // ALL_MOVIES acima de 6000 é descartado
        if (cleanId == "ALL_MOVIES" && count > 6000) {
            // Limpar este valor do SharedPrefs
            prefs.edit().remove("ALL_MOVIES").apply()
            return 0
        }
        
        return count
    }

    /**
     * clearOld wipes all stored VOD counts, but only when counts is non-empty, because the early
     * return comes first.
     */
    fun saveVodCounts(context: Context, counts: Map<String, Int>, clearOld: Boolean = false) {
        if (counts.isEmpty()) return
        val prefs = context.getSharedPreferences(PREFS_VOD, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        if (clearOld) editor.clear()
        for ((id, count) in counts) {
            // Normalizar ID (tirar .0)
            val cleanId = id.trim().let { if (it.endsWith(".0") && it.toDoubleOrNull() != null) it.substringBefore(".0") else it }
            
            // Nunca guardar ALL_MOVIES com um valor acima de 6000
            if (cleanId == "ALL_MOVIES" && count > 6000) continue 
            
            editor.putInt(cleanId, count)
        }
        editor.apply()
    }

    /**
     * Works like getLiveCount, with no id normalization, so "12.0" and "12" are separate keys.
     */
    fun getSeriesCount(context: Context, categoryId: String): Int {
        return context.getSharedPreferences(PREFS_SERIES, Context.MODE_PRIVATE).getInt(categoryId, 0)
    }

    fun saveSeriesCounts(context: Context, counts: Map<String, Int>) {
        if (counts.isEmpty()) return
        val editor = context.getSharedPreferences(PREFS_SERIES, Context.MODE_PRIVATE).edit()
        for ((id, count) in counts) {
            editor.putInt(id, count)
        }
        editor.apply()
    }
}
