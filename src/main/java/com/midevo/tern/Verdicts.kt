/*
 * Reduces a Check to a Verdict: a missing YouTube address gives Unknown, an address
 * TorPlace.isExit rejects gives a leak, and otherwise the advert reading decides.
 */
package com.midevo.tern

object Verdicts {

    fun tor(check: Check): Verdict {
        val address = check.youtubeAddress ?: return Verdict.Unknown

        if (!TorPlace.isExit(address)) {
            val place = listOfNotNull(check.provider, check.city).joinToString(" in ")
            // With neither provider nor city, the joined place is empty, so the bare address is
            // shown instead.
            val shown = place.ifEmpty { address }
            return Verdict.Leaks(
                listOf("YouTube is not going through Tor: it sees $shown."),
            )
        }

        return when (check.ads) {
            false -> Verdict.AllThere
            true -> Verdict.Leaks(
                listOf("YouTube's website shows adverts through this exit."),
            )
            // No advert reading: no verdict either way.
            null -> Verdict.Unknown
        }
    }
}
