package stubs

import java.io.File

/**
 * Stand-in for the world beyond this machine: the Tor exit relays of stubs/world.tsv, which
 * StandInTor leaves through and StandInWeb describes. [reset] reads the file again, undoing any
 * relay that a test has taken down.
 */
object World {
    class Relay(
        val address: String,
        @Volatile var works: Boolean,
        val country: String,
        val city: String,
        val owner: String,
        /** "yes" or "no" for YouTube's adverts, or "robot" for its robot check. */
        val youtube: String,
    )

    @Volatile var relays: List<Relay> = read()
        private set

    fun reset() { relays = read() }

    fun find(address: String): Relay? = relays.firstOrNull { it.address == address }

    private fun read() = File("stubs/world.tsv").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split("\t") }
        .map { Relay(it[0], it[1] == "yes", it[2], it[3], it[4], it[5]) }
}
