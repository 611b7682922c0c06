package com.midevo.tern

/**
 * What we saw when we looked at YouTube: the exit address, its country and
 * city, the network that owns it, the country code YouTube served, and
 * whether YouTube scheduled ads.
 */
data class Check(
    val at: Long,
    val youtubeAddress: String?,
    val country: String?,
    val city: String?,
    val provider: String?,
    val gl: String?,
    val ads: Boolean?,
    /** Plain phrases describing anything out of the ordinary. Empty means all checks passed. */
    val problems: List<String>,
)
