/*
 * Stand-in for the Piwik analytics SDK (org.piwik.sdk), which no registry here serves, and for its
 * tracking server, which can't be had: only the members MainActivity calls.
 * The tracker keeps the hits it is given in order and logs each, as a tracker queues hits before it
 * dispatches them; there is no server to send them to.
 */
package org.piwik.sdk.extra

import android.app.Activity
import android.app.Application
import android.util.Log

open class PiwikApplication : Application() {
    val tracker: Tracker by lazy { Tracker() }
}

class Tracker {
    val hits = mutableListOf<Map<String, String>>()

    fun track(hit: Map<String, String>) {
        hits.add(hit)
        Log.i("Tracker", hit.toString())
    }
}

class TrackHelper private constructor() {
    companion object {
        fun track() = TrackHelper()
    }

    fun download() = Hit(mapOf("type" to "download"))

    /**
     * Ignores the activity, which the real SDK turns into the screen path; only the later title is
     * kept.
     */
    fun screen(activity: Activity) = Screen()

    fun event(category: String, action: String) = Hit(mapOf("type" to "event", "category" to category, "action" to action))

    class Screen {
        fun title(title: String) = Hit(mapOf("type" to "screen", "title" to title))
    }

    class Hit(private val fields: Map<String, String>) {
        fun with(tracker: Tracker) = tracker.track(fields)
    }
}
