package com.midevo.tern

// Where Tor's exits may stand, and the settings for Tor and the packet engine.
object TorPlace {
    const val SOCKS_PORT = 39050
    /**
     * The tunnel builder and the engine both use this value, so the two always agree.
     */
    const val MTU = 8500
    const val TUNNEL_ADDRESS = "198.18.0.1"
    const val TUNNEL_ADDRESS_V6 = "fc00::1"
    const val MAPPED_DNS = "198.18.0.2"
    const val MAPPED_NETWORK = "198.18.0.0"
    const val MAPPED_MASK = "255.254.0.0"

    // The ranges asked for first.
    val preferredExits = listOf("171.25.193.0/24")

    val cleanExits = listOf(
        "198.96.155.0/24",
        "171.25.193.0/24",
        "143.20.185.0/24",
        "103.109.101.0/24",
        "185.121.170.0/24",
        "185.93.89.0/24",
    )

    // All ranges, without repeats: used when the preferred ones do not connect in time.
    val wideExits get() = (preferredExits + cleanExits + fallbackExits).distinct()

    val fallbackExits = listOf(
        "109.70.100.0/24",
        "185.100.84.0/22",
        "45.128.133.0/24",
        "141.98.11.0/24",
        "185.254.196.0/24",
        "185.220.100.0/22",
        "192.42.116.0/24",
    )

    // Whether an IPv4 address lies in one of the clean or fallback ranges.
    fun isExit(address: String): Boolean {
        val ip = ipv4(address) ?: return false
        // The preferred range is not read here; it counts only through cleanExits.
        return (cleanExits + fallbackExits).any { range ->
            val parts = range.split("/")
            if (parts.size != 2) return@any false
            val network = ipv4(parts[0]) ?: return@any false
            val bits = parts[1].toIntOrNull() ?: return@any false
            if (bits < 0 || bits > 32) return@any false
            val mask = if (bits == 0) 0L else (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
            (network and mask) == (ip and mask)
        }
    }

    // A dotted IPv4 address as a number, or null if it is not one.
    fun ipv4(text: String): Long? {
        val parts = text.split(".")
        if (parts.size != 4) return null
        var value = 0L
        for (part in parts) {
            if (part.isEmpty() || part.length > 3) return null
            if (!part.all { it in '0'..'9' }) return null
            val n = part.toInt()
            if (n > 255) return null
            value = (value shl 8) or n.toLong()
        }
        return value
    }

    /**
     * StrictNodes 1 makes Tor use only the ExitNodes ranges rather than fall back to other exits.
     */
    fun torrc(exits: List<String>): String = listOf(
        "SOCKSPort 127.0.0.1:$SOCKS_PORT",
        "HTTPTunnelPort 0",
        "ExitNodes ${exits.joinToString(",")}",
        "StrictNodes 1",
        "ClientUseIPv6 0",
        "ClientOnly 1",
        "AvoidDiskWrites 1",
    ).joinToString("\n", postfix = "\n")

    // The packet engine's YAML settings: the tunnel, Tor's SOCKS port and mapped DNS.
    fun engineSettings(): String = listOf(
        "tunnel:",
        "  mtu: $MTU",
        "socks5:",
        "  port: $SOCKS_PORT",
        "  address: 127.0.0.1",
        "  udp: 'udp'",
        "mapdns:",
        "  address: $MAPPED_DNS",
        "  port: 53",
        "  network: $MAPPED_NETWORK",
        "  netmask: $MAPPED_MASK",
        "  cache-size: 10000",
        "misc:",
        "  log-level: warn",
    ).joinToString("\n", postfix = "\n")
}
