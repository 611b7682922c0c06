package com.midevo.tern

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import org.json.JSONObject

/**
 * Asks two questions, each closing its connection behind it.
 *
 * One: where does YouTube see you coming from through Tor, and does it still
 * schedule ads?
 *
 * Two: where is that address, and which network owns it?
 */
object Checker {
    private const val TAG = "Tern"

    /**
     * Turning off keep-alive stops connections from being pooled and reused, so every check opens
     * a fresh one.
     */
    init { System.setProperty("http.keepAlive", "false") }

    private const val BROWSER = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36" +
        " (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    fun run(): Check {
        val problems = mutableListOf<String>()
        val page = youtubePage()

        // The address YouTube saw, used to look up where you are exiting.
        var remoteHost: String? = null

        if (page == null) {
            problems.add("YouTube's page did not load through Tor.")
        } else {
            if (page.status == null) {
                problems.add("YouTube's page had no player (it may have asked to prove you are not a robot).")
            }
            remoteHost = page.remoteHost
        }

        // Location is looked up only when the page loaded; otherwise country, city and provider
        // stay null.
        val info = remoteHost?.let { lookup(it) }

        return Check(
            at = System.currentTimeMillis(),
            youtubeAddress = remoteHost,
            country = info?.country,
            city = info?.city,
            provider = info?.provider,
            gl = page?.gl,
            ads = page?.adsScheduled,
            problems = problems,
        )
    }

    /** Downloads a YouTube watch page through Tor, and reads its facts. */
    private fun youtubePage(): YouTubePage? = try {
        val tor = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", TorPlace.SOCKS_PORT))
        val url = URL("https://www.youtube.com/watch?v=${YouTubePage.TEST_VIDEO}&hl=en")
        val connection = url.openConnection(tor) as HttpURLConnection
        try {
            connection.connectTimeout = 20_000
            connection.readTimeout = 25_000
            connection.useCaches = false
            connection.setRequestProperty("Connection", "close")
            connection.setRequestProperty("Accept-Language", "en")
            connection.setRequestProperty("Cookie", "SOCS=CAI")
            connection.setRequestProperty("User-Agent", BROWSER)
            // Error bodies (4xx/5xx) are still parsed; a missing errorStream reads as null and
            // becomes an empty page.
            val ok = connection.responseCode in 200..399
            // The limit keeps a huge or endless response from filling memory.
            val body = read(if (ok) connection.inputStream else connection.errorStream, limit = 4_000_000)
            YouTubePage.read(body.orEmpty())
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.w(TAG, "YouTube's page through Tor: $e")
        null
    }

    data class Info(val country: String?, val city: String?, val provider: String?)

    /**
     * Looks up the country, city and provider of an address at ipinfo.io.
     * This request goes out directly, not through Tor.
     */
    fun lookup(address: String): Info? = try {
        val url = URL("https://ipinfo.io/$address/json")
        // NO_PROXY bypasses any default proxy, so this lookup never uses the Tor SOCKS port.
        val connection = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("Accept", "application/json")
            // Any status other than 200 gives a null Info, not an error.
            if (connection.responseCode != 200) null else {
                val json = JSONObject(read(connection.inputStream, limit = 100_000))
                // "org" arrives as "AS11234 Example Net" — keep only the name.
                val provider = json.optString("org").takeIf { it.isNotEmpty() }?.let {
                    val parts = it.split(" ", limit = 2)
                    // "AS11234 Example Net" splits into "AS11234" and "Example Net", and the name
                    // is kept. "Example" alone, or a first word without "AS", is kept whole.
                    Words.tidy(if (parts.size == 2 && parts[0].startsWith("AS")) parts[1] else it)
                }
                Info(
                    country = json.optString("country").takeIf { it.isNotEmpty() },
                    city = json.optString("city").takeIf { it.isNotEmpty() },
                    provider = provider,
                )
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.w(TAG, "ipinfo.io: $e")
        null
    }

    private fun read(stream: InputStream?, limit: Int): String? = stream?.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (out.size() < limit) {
            val n = input.read(buffer)
            if (n < 0) break
            // The last chunk is trimmed so the output never passes limit: with limit 100_000 and
            // 99_000 held, a 16_384-byte read writes only 1_000.
            out.write(buffer, 0, minOf(n, limit - out.size()))
        }
        out.toString(Charsets.UTF_8.name())
    }
}
