package com.midevo.tern

import android.content.Context

/**
 * The shared state of the app, kept in memory while the process is alive.
 * Only whether Tern should be kept on is saved, in the preferences.
 */
object Tern {
    /**
     * Volatile, so a value written on one thread is seen by the others; a read followed by a write
     * is still not atomic.
     */
    @Volatile var phase: Phase = Phase.OFF
    @Volatile var apps: List<YouTubeApp> = emptyList()

    /** How far Tor has come while reaching it. null = not known. */
    @Volatile var torProgress: Int? = null

    /** Which attempt at reaching Tor is being made. null = none counted. */
    @Volatile var torTry: Int? = null

    @Volatile var widened: Boolean = false

    /** true while a check is being made. */
    @Volatile var checking: Boolean = false

    /** result of the last check. null = none yet. */
    @Volatile var last: Check? = null

    /** What went wrong, in plain words. null when nothing did. */
    @Volatile var problem: String? = null

    /**
     * Defaults to false, so before the first save Tern is not restarted at boot.
     */
    fun wantOn(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(WANT_ON, false)

    fun setWantOn(context: Context, on: Boolean) {
        // apply() saves in the background and returns before the value reaches disk.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(WANT_ON, on).apply()
    }

    private const val PREFS = "tern"
    private const val WANT_ON = "wantOn"
}
