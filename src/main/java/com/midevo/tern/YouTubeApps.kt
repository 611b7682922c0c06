package com.midevo.tern

import android.content.Context
import android.content.Intent

object YouTubeApps {

    private const val FIRE_TV = "com.amazon.firetv.youtube"

    /**
     * Installed apps whose package name contains "youtube", found by asking
     * the system rather than by a fixed list. The Fire TV app comes first,
     * the rest follow by label.
     */
    fun find(context: Context): List<YouTubeApp> {
        val pm = context.packageManager
        // Any failure listing packages yields no apps rather than an error.
        val installed = try {
            pm.getInstalledApplications(0)
        } catch (e: Exception) {
            emptyList()
        }

        // false sorts before true, so the Fire TV package leads; ties go by label.
        return installed
            .filter { it.packageName.contains("youtube", ignoreCase = true) }
            // Never this app itself.
            .filter { it.packageName != context.packageName }
            .map { YouTubeApp(it.packageName, pm.getApplicationLabel(it).toString()) }
            .sortedWith(compareBy({ it.packageName != FIRE_TV }, { it.label }))
    }

    /**
     * The launch intent of the first app that has one, preferring the
     * leanback (TV) launcher over the ordinary one.
     */
    fun launchIntent(context: Context, apps: List<YouTubeApp>): Intent? {
        val pm = context.packageManager
        for (app in apps) {
            // Each app's TV launcher is tried before its ordinary one; the next app is tried only
            // when neither exists.
            pm.getLeanbackLaunchIntentForPackage(app.packageName)?.let { return it }
            pm.getLaunchIntentForPackage(app.packageName)?.let { return it }
        }
        return null
    }
}
