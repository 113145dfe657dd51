/*
 * Defines a server region with its country, flag and address, along with built-in region lists and
 * a flag lookup by country code. Each list call builds new objects, so callers can edit the
 * mutable serverIp and hostname of the entries they get without changing later results. The longer
 * list starts with the same eight entries as the short one.
 */
package com.example.myapplication

/**
 * None of the built-in entries set isStreamingOptimized, so all of them carry false.
 */
data class PiaRegion(
    val id: String,
    val name: String,
    val countryCode: String,
    val flagEmoji: String,
    var serverIp: String,
    var hostname: String,
    val isStreamingOptimized: Boolean = false
) {
    companion object {
        fun defaultRegions() = listOf(
            PiaRegion("pt", "Portugal", "PT", "🇵🇹", "158.173.244.214", "portugal.pvt.site"),
            PiaRegion("spain", "Espanha", "ES", "🇪🇸", "194.146.92.74", "es-madrid.pvt.site"),
            PiaRegion("france", "França", "FR", "🇫🇷", "45.157.112.23", "france.pvt.site"),
            PiaRegion("uk", "Reino Unido", "GB", "🇬🇧", "85.203.46.102", "uk-london.pvt.site"),
            PiaRegion("nl_amsterdam", "Holanda", "NL", "🇳🇱", "158.173.21.183", "nl-amsterdam.privacy.network"),
            PiaRegion("de-frankfurt", "Alemanha", "DE", "🇩🇪", "217.19.30.158", "de-frankfurt.pvt.site"),
            PiaRegion("swiss", "Suíça", "CH", "🇨🇭", "195.177.93.15", "switzerland.pvt.site"),
            PiaRegion("italy", "Itália", "IT", "🇮🇹", "158.173.77.90", "it-milano.pvt.site")
        )

        /**
         * Appends six entries after the eight defaults, giving fourteen regions in that order.
         */
        fun allAvailableRegions(): List<PiaRegion> {
            return defaultRegions() + listOf(
                // Europa
                PiaRegion("belgium", "Bélgica", "BE", "🇧🇪", "158.173.67.62", "belgium.pvt.site"),
                PiaRegion("lu", "Luxemburgo", "LU", "🇱🇺", "45.132.195.88", "luxembourg.pvt.site"),
                // Américas
                PiaRegion("us_new_york_city", "Estados Unidos", "US", "🇺🇸", "191.96.150.155", "us-newyorkcity.privacy.network"),
                PiaRegion("br", "Brasil", "BR", "🇧🇷", "107.149.152.156", "brazil.pvt.site"),
                PiaRegion("ca_toronto", "Canadá", "CA", "🇨🇦", "45.89.249.48", "ca-toronto.pvt.site"),
                PiaRegion("poland", "Polónia", "PL", "🇵🇱", "85.237.212.227", "poland.pvt.site")
            )
        }

        /**
         * Mapeia código de país -> emoji da bandeira
         */
        fun flagForCountry(countryCode: String): String {
            // Uppercasing first makes the match case-insensitive, so "gb", "Uk" and "GB" all give
            // the British flag, and any other code falls back to the globe emoji.
            return when (countryCode.uppercase()) {
                "PT" -> "🇵🇹"
                "ES" -> "🇪🇸"
                "FR" -> "🇫🇷"
                "UK", "GB" -> "🇬🇧"
                "NL" -> "🇳🇱"
                "DE" -> "🇩🇪"
                "CH" -> "🇨🇭"
                "IT" -> "🇮🇹"
                "BE" -> "🇧🇪"
                "LU" -> "🇱🇺"
                "US" -> "🇺🇸"
                "BR" -> "🇧🇷"
                "CA" -> "🇨🇦"
                "PL" -> "🇵🇱"
                else -> "🌐"
            }
        }
    }
}
