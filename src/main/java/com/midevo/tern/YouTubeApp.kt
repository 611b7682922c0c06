/*
 * Pairs an installed app's package name with its display label.
 */
package com.midevo.tern

data class YouTubeApp(val packageName: String, val label: String)
