package com.midevo.tern

import org.json.JSONObject

/** What the watch page itself says: served from where, and carrying adverts. */
data class YouTubePage(
    val remoteHost: String?,
    val gl: String?,
    /** YouTube's own playability verdict, not Tern's inference. */
    val status: String?,
    val adSlots: Int,
    val playerAds: Int,
) {
    /**
     * Counted only when YouTube says the video plays; any other or missing status gives null, not
     * false.
     */
    val adsScheduled: Boolean? get() = if (status == "OK") adSlots + playerAds > 0 else null

    companion object {

        /** Id of the video whose watch page is checked. */
        const val TEST_VIDEO = "dQw4w9WgXcQ"

        fun read(page: String): YouTubePage {
            // The watch page carries its own player configuration; read it
            // straight from the HTML.
            val remoteHost = between(page, "\"remoteHost\":\"", "\"")
            // Only a two-letter value is kept as a region code; anything else becomes null.
            val gl = between(page, "\"GL\":\"", "\"")?.takeIf { it.length == 2 }
            // Missing or unparseable player data still keeps the host and region read above.
            val playerJson = playerResponse(page)
                ?: return YouTubePage(remoteHost, gl, status = null, adSlots = 0, playerAds = 0)

            val root = try { JSONObject(playerJson) } catch (e: Exception) {
                return YouTubePage(remoteHost, gl, status = null, adSlots = 0, playerAds = 0)
            }

            val status = root.optJSONObject("playabilityStatus")?.optString("status")
                ?.takeIf { it.isNotEmpty() }
            // A missing array adds zero.
            val adSlots = (root.optJSONArray("adPlacements")?.length() ?: 0) +
                (root.optJSONArray("adSlots")?.length() ?: 0)
            val playerAds = root.optJSONArray("playerAds")?.length() ?: 0

            return YouTubePage(remoteHost, gl, status, adSlots, playerAds)
        }

        /**
         * The JSON object that follows the marker, found by counting braces
         * while skipping those inside strings and after escapes.
         */
        fun playerResponse(page: String): String? {
            val marker = "ytInitialPlayerResponse = "
            val start = page.indexOf(marker)
            if (start < 0) return null

            val open = start + marker.length
            // The object must start right after the marker, with no whitespace between.
            if (open >= page.length || page[open] != '{') return null

            var depth = 0
            var inString = false
            var escaped = false

            for (i in open until page.length) {
                val c = page[i]
                if (inString) {
                    // The character after a backslash is consumed, so an escaped quote does not
                    // end the string.
                    if (escaped) { escaped = false }
                    else when (c) {
                        '\\' -> escaped = true
                        '"' -> inString = false
                    }
                    continue
                }
                when (c) {
                    '"' -> inString = true
                    '{' -> depth++
                    '}' -> {
                        // Returns at the brace closing the first one; unbalanced text yields null.
                        depth--
                        if (depth == 0) return page.substring(open, i + 1)
                    }
                }
            }
            return null
        }

        private fun between(text: String, from: String, to: String): String? {
            val start = text.indexOf(from)
            if (start < 0) return null
            val begin = start + from.length
            val end = text.indexOf(to, begin)
            if (end < 0) return null
            // An empty match counts as absent.
            return text.substring(begin, end).ifEmpty { null }
        }
    }
}
