/*
 * Tests Tern's rules as plain JVM JUnit tests, with no Android runtime: parsing YouTube's watch
 * page, judging a check, the Tor exit ranges and IPv4 parsing, and the wording on screen. Each
 * case gives input literals and compares the result with its expected value, so one failing line
 * names the exact rule that changed.
 */
package com.midevo.tern

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the checks and the screen rest on. */
class RulesTest {

    @Test
    fun readsTheWatchPage() {
        // The reason holds a closing brace and an escaped quote inside a string, so the reader
        // must skip braces inside strings.
        val player = """{"playabilityStatus":{"status":"OK","reason":"a } and a \" {"},"adPlacements":[{}]}"""
        val page = YouTubePage.read("""{"remoteHost":"171.25.193.20","GL":"SE"} ytInitialPlayerResponse = $player;""")
        assertEquals(YouTubePage("171.25.193.20", "SE", "OK", 1, 0), page)
        assertEquals(true, page.adsScheduled)

        // A three-letter GL comes out as null, and with no player response both the status and
        // adsScheduled are null.
        val robot = YouTubePage.read("""{"remoteHost":"171.25.193.20","GL":"SWE"} Sign in to confirm""")
        assertEquals(YouTubePage("171.25.193.20", null, null, 0, 0), robot)
        assertNull(robot.adsScheduled)
    }

    @Test
    fun findsThePlayerResponseByItsBraces() {
        val player = """{"a":{"b":"} \"}\" {"},"c":[1]}"""
        // Only the balanced object after the marker is returned; the trailing "; {}" is ignored.
        assertEquals(player, YouTubePage.playerResponse("x ytInitialPlayerResponse = $player; {}"))
        assertNull(YouTubePage.playerResponse("""var player = {"a":1};"""))
        // An object that never closes gives null rather than a partial result.
        assertNull(YouTubePage.playerResponse("""ytInitialPlayerResponse = {"a":{"b":1}"""))
        // Two spaces after "=" break the match, so the marker is matched with exactly one space.
        assertNull(YouTubePage.playerResponse("""ytInitialPlayerResponse =  {"a":1}"""))
    }

    @Test
    fun judgesWhatYouTubeSees() {
        // Country and gl stay null; the verdicts here need only the address, provider, city and
        // ads.
        fun check(address: String?, provider: String?, city: String?, ads: Boolean?) =
            Check(0, address, null, city, provider, null, ads, emptyList())
        assertEquals(Verdict.Leaks(listOf("YouTube is not going through Tor: it sees Example Net in London.")),
            Verdicts.tor(check("81.2.69.160", "Example Net", "London", false)))
        // With no provider or city, the leak line names the bare address instead.
        assertEquals(Verdict.Leaks(listOf("YouTube is not going through Tor: it sees 81.2.69.160.")),
            Verdicts.tor(check("81.2.69.160", null, null, false)))
        assertEquals(Verdict.Leaks(listOf("YouTube's website shows adverts through this exit.")),
            Verdicts.tor(check("185.220.101.4", null, null, true)))
        assertEquals(Verdict.AllThere, Verdicts.tor(check("185.220.101.4", null, null, false)))
        // Unknown ads or an unknown address give Unknown, even when the other value looks right.
        assertEquals(Verdict.Unknown, Verdicts.tor(check("185.220.101.4", null, null, null)))
        assertEquals(Verdict.Unknown, Verdicts.tor(check(null, null, null, false)))
    }

    @Test
    fun knowsTorExitsAndIpv4() {
        assertTrue(TorPlace.isExit("171.25.193.25"))
        // The last address of the range is inside it and the next one is outside; IPv6 text is
        // never an exit.
        assertTrue(TorPlace.isExit("185.220.103.255"))
        assertFalse(TorPlace.isExit("185.220.104.0"))
        assertFalse(TorPlace.isExit("81.2.69.160"))
        assertFalse(TorPlace.isExit("2001:db8::1"))
        // The four parts are packed into a Long, first part highest: 192 becomes 0xC0, 168 becomes
        // 0xA8, and so on.
        assertEquals(0xC0A80001L, TorPlace.ipv4("192.168.0.1"))
        // Rejected: a part above 255, three or five parts, an empty part, a sign, and four digits.
        for (bad in listOf("256.1.1.1", "1.2.3", "1.2.3.4.5", "1..2.3", "1.2.3.-4", "1.2.3.1234")) {
            assertNull(bad, TorPlace.ipv4(bad))
        }
    }

    @Test
    fun saysThingsInPlainWords() {
        assertEquals("United Kingdom", Words.country("GB"))
        assertNull(Words.country(" "))
        assertNull(Words.country(null))

        // Units step by 1,000. KB rounds to the nearest whole number (1,499 gives 1, 1,500 gives
        // 2), MB shows one decimal and GB shows two.
        assertEquals("0 KB", Words.bytes(0))
        assertEquals("1 KB", Words.bytes(1_499))
        assertEquals("2 KB", Words.bytes(1_500))
        assertEquals("1.0 MB", Words.bytes(1_000_000))
        assertEquals("1.3 MB", Words.bytes(1_250_000))
        assertEquals("1.00 GB", Words.bytes(1_000_000_000))

        // A trailing company suffix and its comma, full stop or spaces are removed. The text is
        // left as it was when nothing else would remain, or when the suffix is not one it removes.
        assertEquals("Nordlys Hosting", Words.tidy("Nordlys Hosting AB"))
        assertEquals("Acme", Words.tidy("Acme, LLC"))
        assertEquals("Example", Words.tidy(" Example Ltd. "))
        assertEquals(", LLC", Words.tidy(", LLC"))
        assertEquals("Spree Relays e.V.", Words.tidy("Spree Relays e.V."))
    }
}
