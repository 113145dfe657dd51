/*
 * Keeps small per-device settings for the live TV screens in shared preferences: favourite channel
 * ids, a capped recent-channel history and the video aspect mode. Each setting has its own
 * preferences file and key. Every read goes back to preferences, so a write made by one method is
 * seen on the next call. Writes use apply, which saves in the background. The object also reports
 * whether this build counts as the edition, judged from its package name or a reseller id
 * resource.
 */
package com.example.myapplication

import android.content.Context
import com.google.gson.Gson

object EagleTvConfig {
    private const val LIVE_HISTORY_PREFS = "eagle_tv_live_history"
    private const val LIVE_FAV_PREFS = "eagle_tv_live_favs"
    private const val SETTINGS_PREFS = "app_settings"
    private const val KEY_RECENT_JSON = "recent_channels_json"
    private const val KEY_FAV_IDS = "fav_stream_ids"
    private const val KEY_ASPECT_MODE = "eagle_tv_aspect_mode"
    private const val MAX_RECENT_CHANNELS = 25

    const val ASPECT_FIT = 0
    const val ASPECT_FILL = 1
    const val ASPECT_ZOOM = 2

    private val gson = Gson()

    fun isEagleTvEdition(context: Context): Boolean {
        val pkgName = context.packageName
        if (pkgName.equals("com.eagle.tv", ignoreCase = true)) return true
        if (pkgName.equals("com.redon.tv", ignoreCase = true)) return true
        if (pkgName.equals("com.streamplay.tv", ignoreCase = true)) return true
        // Falls back to the reseller_id string resource, trimmed and lowercased. A missing
        // resource or any other exception counts as not the edition.
        return try {
            val resellerId = context.getString(R.string.reseller_id).trim().lowercase()
            resellerId == "eagle_tv" || resellerId == "dream" || resellerId == "streamplay" || resellerId == "appstreamplay"
        } catch (e: Exception) {
            false
        }
    }

    // --- Favoritos de Canais Live ---
    fun getFavoriteChannelIds(context: Context): Set<Int> {
        val prefs = context.getSharedPreferences(LIVE_FAV_PREFS, Context.MODE_PRIVATE)
        val savedSet = prefs.getStringSet(KEY_FAV_IDS, emptySet()) ?: emptySet()
        // Ids are stored as strings because preferences only hold string sets. Entries that don't
        // parse as Int are dropped silently.
        return savedSet.mapNotNull { it.toIntOrNull() }.toSet()
    }

    fun isFavoriteChannel(context: Context, streamId: Int): Boolean {
        val prefs = context.getSharedPreferences(LIVE_FAV_PREFS, Context.MODE_PRIVATE)
        val savedSet = prefs.getStringSet(KEY_FAV_IDS, emptySet()) ?: emptySet()
        return savedSet.contains(streamId.toString())
    }

    fun toggleFavoriteChannel(context: Context, streamId: Int): Boolean {
        val prefs = context.getSharedPreferences(LIVE_FAV_PREFS, Context.MODE_PRIVATE)
        // Copies the set into a new mutable set before editing it, because changes to the set
        // returned by getStringSet are not reliably saved when it is written back.
        val currentSet = prefs.getStringSet(KEY_FAV_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
        
        val strId = streamId.toString()
        val isNowFav: Boolean
        if (currentSet.contains(strId)) {
            currentSet.remove(strId)
            isNowFav = false
        } else {
            currentSet.add(strId)
            isNowFav = true
        }
        
        prefs.edit().putStringSet(KEY_FAV_IDS, currentSet).apply()
        // Returns the new state. For example, toggling 42 when it is absent adds "42" and returns
        // true.
        return isNowFav
    }

    // --- Histórico Restrito de Canais Live (Máximo 25 itens) ---
    fun recordRecentChannel(context: Context, channel: LiveStream) {
        // Reads the stored list, moves the channel to the front and rewrites the whole JSON. With
        // 25 stored and a new id, the list grows to 26 and the oldest entry at the end falls off.
        val current = getRecentChannels(context).toMutableList()
        
        // Remover se já existir na lista
        current.removeAll { it.streamId == channel.streamId }
        
        // Inserir no topo (mais recente)
        current.add(0, channel)
        
        // Truncar a lista a 25 itens
        val trimmed = current.take(MAX_RECENT_CHANNELS)
        
        val prefs = context.getSharedPreferences(LIVE_HISTORY_PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_RECENT_JSON, gson.toJson(trimmed)).apply()
    }

    fun getRecentChannels(context: Context): List<LiveStream> {
        val prefs = context.getSharedPreferences(LIVE_HISTORY_PREFS, Context.MODE_PRIVATE)
        // Returns an empty list when no history is saved. Malformed JSON or a JSON null also gives
        // an empty list instead of throwing.
        val json = prefs.getString(KEY_RECENT_JSON, null) ?: return emptyList()
        return try {
            val typeToken = RecentChannelsTypeToken().type
            gson.fromJson<List<LiveStream>>(json, typeToken) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    // --- Taxa de Enquadramento (Aspect Ratio) ---
    fun getAspectMode(context: Context): Int {
        val prefs = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
        // coerceIn clamps stored values that are out of range. For example, 7 reads as ASPECT_ZOOM
        // and -1 reads as ASPECT_FIT.
        return prefs.getInt(KEY_ASPECT_MODE, ASPECT_FIT).coerceIn(ASPECT_FIT, ASPECT_ZOOM)
    }

    fun cycleAspectMode(context: Context): Int {
        val current = getAspectMode(context)
        // Cycles FIT to FILL to ZOOM and back to FIT. The modulus 3 matches the three constants,
        // so ZOOM (2) gives 0.
        val next = (current + 1) % 3
        val prefs = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
        prefs.edit().putInt(KEY_ASPECT_MODE, next).apply()
        return next
    }

    // Modos de redimensionamento do leitor: 0 = ajustar, 3 = preencher, 4 = zoom
    fun toPlayerResizeMode(mode: Int): Int {
        // Any other mode, including ASPECT_FIT, maps to 0.
        return when (mode) {
            ASPECT_ZOOM -> 4
            ASPECT_FILL -> 3
            else -> 0
        }
    }

    fun aspectModeLabel(mode: Int): String {
        // Any value other than FILL or ZOOM shows the fit label.
        return when (mode) {
            ASPECT_FILL -> "16:9 Ecrã Completo"
            ASPECT_ZOOM -> "Zoom Cinema"
            else -> "Original (Ajustar)"
        }
    }
}
