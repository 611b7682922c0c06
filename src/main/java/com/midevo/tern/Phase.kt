package com.midevo.tern

/** Where Tern is. */
enum class Phase {
    /** Everything off. */
    OFF,
    /** Reaching Tor. */
    REACHING_TOR,
    /** Running. */
    ON,
    /** Shutting down. */
    STOPPING,
}
